/*
 * Parses a purchase's JSON once in the constructor and keeps the fields that the billing code
 * reads, with the raw JSON kept for toString. A missing field reads as an empty string or 0 and
 * does not fail. Only JSON that does not parse throws, and the helper reports that as a bad
 * response.
 */
package net.evrabex.artemis.storetools;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase, as the billing service describes it in JSON.
 */
public class Purchase {
	private final String mItemType;
	private final String mOriginalJson;
	private final String mSku;
	private final int mPurchaseState;
	private final String mDeveloperPayload;
	private final String mToken;

	public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		JSONObject json = new JSONObject(jsonPurchaseInfo);
		mSku = json.optString("productId");
		mPurchaseState = json.optInt("purchaseState");
		mDeveloperPayload = json.optString("developerPayload");
		mToken = json.optString("purchaseToken");
	}

	public String getSku() {
		return mSku;
	}

	public int getPurchaseState() {
		return mPurchaseState;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	String getToken() {
		return mToken;
	}

	@Override
	public String toString() {
		return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
	}
}
