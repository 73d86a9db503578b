/*
 * Stand-in for the Amazon in-app purchasing SDK (com.amazon.inapp.purchasing), a billing
 * service's client that no registry serves. See PurchasingManager.
 */
package com.amazon.inapp.purchasing;

public final class Receipt {
	public enum ItemType { ENTITLED, CONSUMABLE, SUBSCRIPTION }

	private final String mSku;
	private final ItemType mItemType;

	Receipt(String sku, ItemType itemType) {
		mSku = sku;
		mItemType = itemType;
	}

	public String getSku() {
		return mSku;
	}

	public ItemType getItemType() {
		return mItemType;
	}
}
