/*
 * Keeps SkuDetails and Purchase objects keyed by product ID; adding one with an existing ID
 * replaces the earlier entry.
 */
package evbetra.app.speakerlouder90.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SkuCache {
    Map<String, SkuDetails> skuDetailsById = new HashMap<>();
    Map<String, Purchase> purchasesById = new HashMap<>();

    SkuCache() {
    }

    void addPurchase(Purchase purchase) {
        purchasesById.put(purchase.getProductId(), purchase);
    }

    void addSkuDetails(SkuDetails skuDetails) {
        skuDetailsById.put(skuDetails.getProductId(), skuDetails);
    }

    /**
     * Collects the product IDs of cached purchases whose type equals the given string, in HashMap
     * iteration order, which is unspecified.
     */
    List<String> getProductIdsByType(String type) {
        List<String> list = new ArrayList<>();
        for (Purchase purchase : this.purchasesById.values()) {
            if (purchase.getType().equals(type)) {
                list.add(purchase.getProductId());
            }
        }
        return list;
    }

    /**
     * Returns a new list, so changes to it leave the cache alone.
     */
    public List<Purchase> getAllPurchases() {
        return new ArrayList(this.purchasesById.values());
    }
}
