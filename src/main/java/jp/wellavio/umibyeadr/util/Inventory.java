package jp.wellavio.umibyeadr.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Result of an inventory query: the owned purchases that verified, and the item details asked for.
 */
public class Inventory {
    Map<String, SkuDetails> mSkuMap = new HashMap<>();
    Map<String, Purchase> mPurchaseMap = new HashMap<>();

    /**
     * Both getters return null for a sku the query did not return, such as an item not owned.
     */
    public SkuDetails getSkuDetails(String sku) { return mSkuMap.get(sku); }
    public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }
}
