/*
 * Stand-in for the Amazon in-app purchasing SDK (com.amazon.inapp.purchasing), a billing
 * service's client that no registry serves. See PurchasingManager.
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Answers each request on the main thread, to the registered observer, and logs it under the tag
 * "PurchasingManager". Nothing is paid here: a purchase fails unless a test has let that product
 * be bought, and purchase updates hold no receipts.
 */
public final class PurchasingManager {
	private static final String TAG = "PurchasingManager";
	private static final Map<String, Receipt.ItemType> sBuyable = new HashMap<String, Receipt.ItemType>();
	private static BasePurchasingObserver sObserver;
	private static int sLastRequestId;

	public static void registerObserver(BasePurchasingObserver observer) {
		sObserver = observer;
	}

	/** For tests only: lets the product be bought, as if the user paid for it. */
	public static synchronized void allowPurchase(String sku, Receipt.ItemType type) {
		sBuyable.put(sku, type);
	}

	public static String initiateGetUserIdRequest() {
		final String requestId = newRequest("initiateGetUserIdRequest()");
		answer(new Runnable() {
			public void run() {
				// Always succeeds with a fixed user id, unlike the real SDK, which asks the Amazon
				// Appstore.
				sObserver.onGetUserIdResponse(new GetUserIdResponse(GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, "local-user"));
			}
		});
		return requestId;
	}

	public static String initiatePurchaseRequest(final String sku) {
		final String requestId = newRequest("initiatePurchaseRequest(" + sku + ")");
		final Receipt.ItemType type;
		synchronized (PurchasingManager.class) {
			type = sBuyable.get(sku);
		}
		answer(new Runnable() {
			public void run() {
				sObserver.onPurchaseResponse(type == null
						? new PurchaseResponse(PurchaseResponse.PurchaseRequestStatus.FAILED, null)
						: new PurchaseResponse(PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL, new Receipt(sku, type)));
			}
		});
		return requestId;
	}

	public static String initiatePurchaseUpdatesRequest(final Offset offset) {
		final String requestId = newRequest("initiatePurchaseUpdatesRequest(" + offset + ")");
		answer(new Runnable() {
			public void run() {
				sObserver.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(
						PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL,
						Collections.<Receipt>emptySet(), Collections.<String>emptySet(), offset, false));
			}
		});
		return requestId;
	}

	private static synchronized String newRequest(String request) {
		String requestId = String.valueOf(++sLastRequestId);
		Log.i(TAG, request + " request " + requestId);
		return requestId;
	}

	private static void answer(Runnable response) {
		if (sObserver != null) new Handler(Looper.getMainLooper()).post(response);
	}
}
