/*
 * Stand-in for the Play Store's billing service. It answers unpaid: it owns no purchase and
 * refuses every buy. Only a test's own calls give a product a price (setPrice) or record a
 * purchase (recordPurchase), which it then lists and can consume. It holds no signing key, so the
 * purchases it lists carry no signature.
 */
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class BillingServiceStandIn extends IInAppBillingService.Stub {
	static final int RESULT_OK = 0;
	static final int RESULT_BILLING_UNAVAILABLE = 3;
	static final int RESULT_ERROR = 6;
	static final int RESULT_ITEM_NOT_OWNED = 8;

	private final Map<String, String> mPrices = new HashMap<String, String>();
	/** Owned purchases by token: sku and developer payload. */
	private final Map<String, String[]> mPurchases = new LinkedHashMap<String, String[]>();
	private int mLastToken;

	/** For tests only. */
	public synchronized void setPrice(String sku, String price) {
		mPrices.put(sku, price);
	}

	/** For tests only: records an owned purchase and returns its token. */
	public synchronized String recordPurchase(String sku, String developerPayload) {
		String token = "token-" + (++mLastToken);
		mPurchases.put(token, new String[] { sku, developerPayload });
		return token;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// Subscriptions ("subs") are reported unsupported here, while the Play Store supports them
		// in version 3.
		return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (mPrices.containsKey(sku)) {
				details.add(json("productId", sku, "type", type, "price", mPrices.get(sku)));
			}
		}
		Bundle response = new Bundle();
		response.putInt("RESPONSE_CODE", RESULT_OK);
		response.putStringArrayList("DETAILS_LIST", details);
		return response;
	}

	/** Nothing can be paid here. */
	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle response = new Bundle();
		response.putInt("RESPONSE_CODE", RESULT_ERROR);
		return response;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (Map.Entry<String, String[]> purchase : mPurchases.entrySet()) {
			String sku = purchase.getValue()[0];
			skus.add(sku);
			data.add(json("packageName", packageName, "productId", sku, "purchaseState", "0",
					"developerPayload", purchase.getValue()[1], "purchaseToken", purchase.getKey()));
			signatures.add("");
		}
		Bundle response = new Bundle();
		response.putInt("RESPONSE_CODE", RESULT_OK);
		response.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		response.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		response.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return response;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return mPurchases.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
	}

	private static String json(String... namesAndValues) {
		try {
			JSONObject object = new JSONObject();
			for (int i = 0; i < namesAndValues.length; i += 2) {
				object.put(namesAndValues[i], namesAndValues[i + 1]);
			}
			return object.toString();
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
