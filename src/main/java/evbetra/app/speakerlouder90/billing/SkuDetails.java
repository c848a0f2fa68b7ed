/*
 * Wraps one product's JSON text, keeping the raw string for toString and the productId field for
 * lookups such as SkuCache's map.
 */
package evbetra.app.speakerlouder90.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String json;
    private final String productId;

    /**
     * Malformed JSON makes the JSONObject constructor throw JSONException; a missing productId
     * yields an empty string from optString.
     */
    public SkuDetails(String itemType, String json) throws JSONException {
        this.json = json;
        JSONObject jsonObject = new JSONObject(this.json);
        this.productId = jsonObject.optString("productId");
        // the remaining fields are read but not stored
        jsonObject.optString("type");
        jsonObject.optString("price");
        jsonObject.optLong("price_amount_micros");
        jsonObject.optString("price_currency_code");
        jsonObject.optString("title");
        jsonObject.optString("description");
    }

    public String getProductId() {
        return this.productId;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + this.json;
    }
}
