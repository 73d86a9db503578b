/*
 * Stand-in for the Amazon in-app purchasing SDK (com.amazon.inapp.purchasing), a billing
 * service's client that no registry serves. See PurchasingManager.
 */
package com.amazon.inapp.purchasing;

import android.content.Context;

/** Receives the answers of PurchasingManager's requests, on the main thread. */
public abstract class BasePurchasingObserver {
	public BasePurchasingObserver(Context context) {
	}

	public void onGetUserIdResponse(GetUserIdResponse response) {
	}

	public void onItemDataResponse(ItemDataResponse response) {
	}

	public void onPurchaseResponse(PurchaseResponse response) {
	}

	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
	}
}
