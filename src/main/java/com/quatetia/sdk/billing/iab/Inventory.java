package com.quatetia.sdk.billing.iab;

import java.util.ArrayList;
import java.util.List;

/**
 * The purchases that the store says the user owns and has not consumed yet.
 */
public class Inventory {
   private final List<Purchase> mPurchases = new ArrayList<Purchase>();

   void addPurchase(Purchase p) { mPurchases.add(p); }

   /**
    * A copy, so callers cannot change the inventory.
    */
   public List<Purchase> getPurchases() { return new ArrayList<Purchase>(mPurchases); }
}
