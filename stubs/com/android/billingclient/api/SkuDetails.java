package com.android.billingclient.api;

/** Stand-in for Google Play Billing's details of one sku. */
public class SkuDetails
{
    /**
     * Only the sku here; the library's SkuDetails also holds price and title from Google Play.
     */
    final String sku;

    SkuDetails(String sku)
    {
        this.sku = sku;
    }
}
