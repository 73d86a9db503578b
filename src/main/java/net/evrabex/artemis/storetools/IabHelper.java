/*
 * Binds to the store's billing service and checks that in-app products are supported, then runs
 * purchases, inventory queries and consumes against the bound service. Setup must have connected
 * before launchPurchaseFlow, queryInventoryAsync or consumeAsync runs, since each calls the
 * service that the connection sets. A purchase starts in launchPurchaseFlow, which remembers its
 * request code and listener, and ends when the activity passes its result to handleActivityResult.
 * The two Async calls do their service work on a new thread and post the listener call through the
 * main-looper handler. handleActivityResult reports success, and the inventory query keeps a
 * purchase, only after its signature checks against the given public key.
 */
package net.evrabex.artemis.storetools;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Speaks to the Play Store's in-app billing service, version 3. The Async calls run off the UI
 * thread and answer their listener on it. A purchase counts only when its signature verifies
 * against the public key that the helper was given.
 */
public class IabHelper {
	/**
	 * Service response codes; a Bundle or Intent read with no RESPONSE_CODE also falls back to 0.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	/**
	 * The helper's own failure codes, for errors that have no service response; IabResult counts
	 * each as a failure because only 0 succeeds.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_MISSING_TOKEN = -1007;

	/**
	 * Sent with every service call; setup asks the service whether this version is supported.
	 */
	private static final int API_VERSION = 3;
	/**
	 * Every query, buy and support check uses this type, so subscriptions are never asked for.
	 */
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String TAG = "IabHelper";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/** Kept for the game's payment server; nothing here speaks to it. */
	public String mPaymentUrl;
	public long mUID;
	/** The products that the game named, for the inventory query. */
	public List<String> mSkulist = new ArrayList<String>();

	private final Context mContext;
	private final String mSignatureBase64;
	/**
	 * Tied to the main looper, so listener calls posted from the worker threads run on the UI
	 * thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;
	/**
	 * Set in onServiceConnected and cleared on disconnect or dispose; the purchase, query and
	 * consume calls need it set, so they belong after a completed setup.
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * Lets handleActivityResult tell the purchase flow's result from the activity's other results.
	 */
	private int mRequestCode;
	/**
	 * Non-null only while a purchase flow waits for its result.
	 */
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		// The application context is used for binding and package lookups, so the helper keeps no
		// reference to the caller's activity.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// If no installed service answers the bind intent, the listener is told at once, on the
		// caller's thread, and nothing is bound.
		List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(serviceIntent, 0);
		if (services == null || services.isEmpty()) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
			return;
		}
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// Setup finishes here, once the binder arrives, not in startSetup.
				mService = IInAppBillingService.Stub.asInterface(service);
				try {
					// Any non-zero answer, such as 3 for billing unavailable, becomes the result's
					// code.
					int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					listener.onIabSetupFinished(response == BILLING_RESPONSE_RESULT_OK
							? new IabResult(response, "Setup successful.")
							: new IabResult(response, "Error checking for billing v3 support."));
				} catch (RemoteException e) {
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
							"RemoteException while setting up in-app billing."));
				}
			}
		};
		// Binding is asynchronous; its outcome comes through onServiceConnected.
		mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
	}

	public void dispose() {
		// Unbinds only if setup got as far as making a connection; clearing the listener makes any
		// later purchase result return false.
		if (mServiceConn != null) mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	public void addSku(String sku) {
		// A repeated product is ignored, so each appears once, in the order first added.
		if (!mSkulist.contains(sku)) mSkulist.add(sku);
	}

	/** Starts the store's purchase screen; its result comes back through handleActivityResult. */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			// A missing RESPONSE_CODE reads as 0 and counts as success.
			int response = buyIntentBundle.getInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				logDebug("Unable to buy item, error response: " + response);
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// Stored only after a good buy intent, so a failed start leaves the earlier pending
			// state as it was.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			// The store screen's answer reaches the activity under requestCode.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
		}
	}

	/** Returns whether the result was the purchase flow's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Another request code, or no flow pending, leaves the result to the caller.
		if (requestCode != mRequestCode || mPurchaseListener == null) return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before any listener call, so a second result under the same code is not taken as
		// this purchase's.
		mPurchaseListener = null;

		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
			return true;
		}
		// An absent code reads as success here too, leaving resultCode to decide.
		int responseCode = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

		// RESULT_OK with code 0 parses and verifies; RESULT_OK with another code passes that code
		// on; RESULT_CANCELED gives -1005; any other result code gives -1006.
		if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
			if (purchaseData == null) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned no purchase data."), null);
				return true;
			}
			Purchase purchase;
			try {
				purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData);
			} catch (JSONException e) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
				return true;
			}
			// A purchase that parses but fails verification is still handed over, with -1003, so
			// the listener can see which product it was.
			if (!verifyPurchase(purchaseData, dataSignature)) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
						"Signature verification failed for sku " + purchase.getSku()), purchase);
				return true;
			}
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		} else if (resultCode == Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		} else {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
		}
		return true;
	}

	/** Hands a purchase that was paid and not yet finished to the listener, as a successful one. */
	public void RestorePurchase(Purchase purchase, OnIabPurchaseFinishedListener listener) {
		// No service call or signature check is made; the caller decides that the purchase is
		// good.
		listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Restored"), purchase);
	}

	/** Queries the user's purchases and, when asked, the details of those and of moreSkus. */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				// Filled by the worker thread; the listener gets it only when the result succeeds,
				// and null otherwise.
				final Inventory inv = new Inventory();
				IabResult result;
				try {
					result = queryPurchases(inv);
					// Details are asked for only after the owned purchases loaded, because their
					// products join the details query.
					if (result.isSuccess() && querySkuDetails) result = querySkuDetails(inv, moreSkus);
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}
				final IabResult finalResult = result;
				mHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(finalResult, finalResult.isSuccess() ? inv : null);
					}
				});
			}
		}, "IabHelper-queryInventory").start();
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				IabResult result;
				// Without a token the service is not called, and -1007 is posted instead.
				String token = purchase.getToken();
				if (TextUtils.isEmpty(token)) {
					result = new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
				} else {
					try {
						// Any non-zero response becomes the result code, which makes the result a
						// failure.
						int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), token);
						result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
								? "Successful consume of sku " + purchase.getSku()
								: "Error consuming sku " + purchase.getSku());
					} catch (RemoteException e) {
						result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
					}
				}
				final IabResult finalResult = result;
				mHandler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, finalResult);
					}
				});
			}
		}, "IabHelper-consume").start();
	}

	/**
	 * Pages through the owned purchases: the first call passes a null token, each later one passes
	 * the previous page's continuation token, and the loop stops when a page returns none or an
	 * empty one.
	 */
	private IabResult queryPurchases(Inventory inv) throws RemoteException, JSONException {
		String continueToken = null;
		do {
			Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
			int response = owned.getInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return new IabResult(response, "Error refreshing inventory (querying owned items).");
			}
			ArrayList<String> purchaseDataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// Both lists are needed, because each purchase is checked against the signature at the
			// same index.
			if (purchaseDataList == null || signatureList == null) {
				return new IabResult(IABHELPER_BAD_RESPONSE, "Bad response: no purchase lists.");
			}
			for (int i = 0; i < purchaseDataList.size(); i++) {
				// A purchase that fails verification is logged and left out, and the query still
				// succeeds; JSON that does not parse throws and ends the whole query.
				if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) {
					inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, purchaseDataList.get(i)));
				} else {
					Log.w(TAG, "Purchase signature verification failed, not adding item: " + purchaseDataList.get(i));
				}
			}
			continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (!TextUtils.isEmpty(continueToken));
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	/**
	 * Asks about every owned product plus moreSkus, each once; example: owned [a] and moreSkus [a,
	 * b] query [a, b].
	 */
	private IabResult querySkuDetails(Inventory inv, List<String> moreSkus) throws RemoteException, JSONException {
		ArrayList<String> skuList = new ArrayList<String>(inv.getAllOwnedSkus());
		if (moreSkus != null) {
			for (String sku : moreSkus) {
				if (!skuList.contains(sku)) skuList.add(sku);
			}
		}
		// With nothing to ask about, success comes back without a service call, and the inventory
		// holds no details.
		if (skuList.isEmpty()) return new IabResult(BILLING_RESPONSE_RESULT_OK, "No products to query.");

		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
		Bundle skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus);
		ArrayList<String> details = skuDetails.getStringArrayList("DETAILS_LIST");
		if (details == null) {
			// With no details list, a non-zero service code is reported as it is; a zero or
			// missing code becomes -1002, since success without a list gives nothing to add.
			int response = skuDetails.getInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
			return new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE,
					"Error refreshing inventory (querying prices of items).");
		}
		for (String json : details) {
			inv.addSkuDetails(new SkuDetails(json));
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	/** SHA1withRSA over the purchase data, against the base64 X.509 public key; no key verifies nothing. */
	private boolean verifyPurchase(String signedData, String signature) {
		// Empty purchase data or an empty signature also fails, before any decoding.
		if (TextUtils.isEmpty(mSignatureBase64) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
			return false;
		}
		try {
			// The key is decoded and rebuilt on every call.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			// getBytes uses the platform's default charset, which on Android is UTF-8.
			verifier.update(signedData.getBytes());
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			Log.e(TAG, "Purchase signature could not be verified: " + e);
			return false;
		}
	}

	private void logDebug(String msg) {
		// Prints only after enableDebugLogging(true); only the failed buy intent logs through
		// here.
		if (mDebugLog) Log.d(TAG, msg);
	}
}
