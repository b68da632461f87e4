package com.android.billingclient.api;

/** Stand-in for Google Play Billing's result of a call. */
public class BillingResult
{
    /**
     * Holds only a code; the library's result also carries a debug message.
     */
    private final int responseCode;

    public BillingResult(int responseCode)
    {
        this.responseCode = responseCode;
    }

    public int getResponseCode()
    {
        return responseCode;
    }
}
