// Stand-in for Google Play's in-app billing service (version 3), a store service that is not
// rebuilt. It answers from the catalogue it is given (sku -> price) and answers unpaid: it owns no
// purchase but those a test's own addPurchase call adds, with the test's data and signature, which
// the app's key check still judges. A buy request gets a PendingIntent for its purchase screen.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Answers without Google Play's checks: apiVersion and packageName matter only to
 * isBillingSupported's version test. getPurchases ignores type and continuationToken and omits the
 * item list and continuation token that Play returns. Sku details carry only productId, type and
 * price, with no title or description.
 */
public class InAppBillingServiceStandIn extends IInAppBillingService.Stub {
    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context mContext;
    private final Map<String, String> mCatalogue;
    // purchase token -> {purchase data, signature}
    private final Map<String, String[]> mPurchases = new LinkedHashMap<>();

    public InAppBillingServiceStandIn(Context context, Map<String, String> catalogue) {
        mContext = context;
        mCatalogue = catalogue;
    }

    public synchronized void addPurchase(String token, String purchaseData, String signature) {
        mPurchases.put(token, new String[]{purchaseData, signature});
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return (apiVersion == 3 && "inapp".equals(type)) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            String price = mCatalogue.get(sku);
            if (price != null) details.add(new JSONObject(Map.of("productId", sku, "type", type, "price", price)).toString());
        }
        Bundle b = response(RESULT_OK);
        b.putStringArrayList("DETAILS_LIST", details);
        return b;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!mCatalogue.containsKey(sku)) return response(RESULT_ITEM_UNAVAILABLE);
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
                .putExtra("sku", sku).putExtra("developerPayload", developerPayload);
        Bundle b = response(RESULT_OK);
        b.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return b;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String[] p : mPurchases.values()) {
            data.add(p[0]);
            signatures.add(p[1]);
        }
        Bundle b = response(RESULT_OK);
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return b;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return (mPurchases.remove(purchaseToken) != null) ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }

    private static Bundle response(int code) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", code);
        return b;
    }
}
