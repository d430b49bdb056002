/*
 * Keeps the store's JSON and reads only productId from it, which Inventory uses as the key; JSON
 * without it gives an empty sku.
 */
package gsn.game.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the store returns them; mJson is the store's JSON.
 */
public class SkuDetails {
    String mSku;
    String mJson;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        mJson = jsonSkuDetails;
        mSku = new JSONObject(mJson).optString("productId");
    }

    public String getSku() { return mSku; }
}
