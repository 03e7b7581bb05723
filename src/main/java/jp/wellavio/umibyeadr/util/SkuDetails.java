package jp.wellavio.umibyeadr.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item's store listing, read from the details JSON of the billing service.
 */
public class SkuDetails {
    String mSku;
    String mPrice;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.getString("productId");
        // productId is required; a missing price reads as an empty string.
        mPrice = o.optString("price");
    }

    public String getPrice() { return mPrice; }
}
