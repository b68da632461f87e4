package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

/**
 * Plain stand-in for the Google Mobile Ads interstitial, with no network: loadAd marks the ad
 * loaded, and show() logs that it was shown.
 */
public class InterstitialAd
{
    private String adUnitId;
    private boolean loaded;

    public InterstitialAd(Context context)
    {
    }

    public void setAdUnitId(String adUnitId)
    {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request)
    {
        // Loaded at once; the library loads over the network.
        loaded = true;
    }

    public boolean isLoaded()
    {
        return loaded;
    }

    public void show()
    {
        Log.i("InterstitialAd", "shown: " + adUnitId);
    }
}
