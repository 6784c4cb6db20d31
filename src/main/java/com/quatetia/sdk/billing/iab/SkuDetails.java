/*
 * Wraps one product-detail JSON string, keeping the raw text and the item type given, and copying
 * productId, type, price, title and description from it. optString gives an empty string for any
 * absent key. A parse failure is rethrown unchecked through sneakyThrow, so the constructor
 * declares no checked exception.
 */
package com.quatetia.sdk.billing.iab;

import org.json.JSONObject;

public class SkuDetails {
  
  String productId;
  String type;
  String price;
  String title;
  String description;
  String itemType;
  String json;

  public SkuDetails(String itemType, String jsonSkuDetails) {
    try {
      this.itemType = itemType;
      json = jsonSkuDetails;
      JSONObject o = new JSONObject(json);
      productId = o.optString("productId");
      type = o.optString("type");
      price = o.optString("price");
      title = o.optString("title");
      description = o.optString("description");
    }
    catch (Throwable ex) {
      throw sneakyThrow(ex);
    }
  }
  
  public String getProductId() {
    return productId;
  }
  
  @Override
  public String toString() {
    return "SkuDetails:" + json;
  }

  /** Rethrows a checked exception without declaring it. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
