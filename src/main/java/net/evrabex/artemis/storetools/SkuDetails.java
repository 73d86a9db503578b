package net.evrabex.artemis.storetools;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details, as the billing service describes them in JSON.
 */
public class SkuDetails {
	private final String mSku;
	private final String mPrice;

	SkuDetails(String json) throws JSONException {
		JSONObject object = new JSONObject(json);
		// Absent fields read as empty strings, and only malformed JSON throws.
		mSku = object.optString("productId");
		mPrice = object.optString("price");
	}

	String getSku() {
		return mSku;
	}

	public String getPrice() {
		return mPrice;
	}
}
