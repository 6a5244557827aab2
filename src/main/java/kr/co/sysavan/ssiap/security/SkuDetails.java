/*
 * Holds one product listing parsed from a JSON string, keeping the raw text next to the extracted
 * fields. The constructor reads each field with optString, so a missing key becomes an empty
 * string instead of an error; only text that is not a valid JSON object throws.
 */
package kr.co.sysavan.ssiap.security;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app product's listing details.
 */
public class SkuDetails {

    String itemType;
    //json 정보를 그대로 가지고 있는 변수입니다.
    String json;
    String productId;
    String type;
    String price;
    String title;
    String description;
    String priceMicros;
    String priceCurrencyCode;
    
    /**
     * itemType is stored exactly as passed and is never read from the JSON, unlike type, which
     * comes from the JSON's own type key.
     */
    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        this.itemType = itemType;
        json = jsonSkuDetails;
        JSONObject o = new JSONObject(json);
        productId = o.optString("productId");
        type = o.optString("type");
        price = o.optString("price");
        title = o.optString("title");
        description = o.optString("description");
        priceMicros = o.optString("price_amount_micros");
        priceCurrencyCode = o.optString("price_currency_code");
        
    } // public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException
    
    // SKU 정보를 return 해 주는 함수
    public String getProductId() { return productId; }
    
    // SKU의 json 정보를 return 해 주는 함수
    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
} // public class SkuDetails
