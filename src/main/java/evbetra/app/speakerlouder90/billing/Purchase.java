package evbetra.app.speakerlouder90.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An owned purchase whose signature has been verified; read from the store's original JSON.
 */
public class Purchase {
    private final String itemType;
    private final String productId;

    /**
     * Throws JSONException when json does not parse as an object; the signature is checked by
     * IabHelper before a Purchase is made, so it is not kept.
     */
    public Purchase(String itemType, String json, String signature) throws JSONException {
        this.itemType = itemType;
        // A missing productId does not throw: optString returns a default where getString would
        // raise JSONException.
        this.productId = new JSONObject(json).optString("productId");
    }

    public String getProductId() {
        return productId;
    }

    public String getType() {
        return itemType;
    }
}
