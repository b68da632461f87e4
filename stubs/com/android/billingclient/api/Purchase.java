package com.android.billingclient.api;

import java.util.List;

/** Stand-in for Google Play Billing's purchase: a completed purchase of one sku. */
public class Purchase
{
    public interface PurchaseState
    {
        int PURCHASED = 1;
    }

    public static class PurchasesResult
    {
        private final int responseCode;
        private final List<Purchase> purchases;

        PurchasesResult(int responseCode, List<Purchase> purchases)
        {
            this.responseCode = responseCode;
            this.purchases = purchases;
        }

        public int getResponseCode()
        {
            return responseCode;
        }

        public List<Purchase> getPurchasesList()
        {
            return purchases;
        }
    }

    private final String sku;
    private final String purchaseToken;
    boolean acknowledged;

    public Purchase(String sku, String purchaseToken)
    {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
    }

    public String getSku()
    {
        return sku;
    }

    public String getPurchaseToken()
    {
        return purchaseToken;
    }

    public int getPurchaseState()
    {
        // Always PURCHASED here, while the library reads the state from the purchase's data, where
        // it can also be PENDING.
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged()
    {
        return acknowledged;
    }
}
