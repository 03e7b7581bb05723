package jp.wellavio.umibyeadr.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase, read from the purchase JSON that the billing service signs.
 */
public class Purchase {
    String mSku;
    String mToken;
    String mDeveloperPayload;

    public Purchase(String jsonPurchaseInfo) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // A missing productId throws JSONException, rejecting the whole purchase.
        mSku = o.getString("productId");
        // "token" wins over "purchaseToken"; the token is an empty string when both are absent.
        mToken = o.optString("token", o.optString("purchaseToken"));
        mDeveloperPayload = o.optString("developerPayload");
    }

    public String getDeveloperPayload() { return mDeveloperPayload; }
    public String getToken() { return mToken; }
}
