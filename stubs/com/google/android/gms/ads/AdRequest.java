package com.google.android.gms.ads;

/** Plain stand-in for the Google Mobile Ads request: there is no ad network here. */
public class AdRequest
{
    public static class Builder
    {
        public AdRequest build()
        {
            return new AdRequest();
        }
    }
}
