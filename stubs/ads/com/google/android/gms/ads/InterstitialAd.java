// Stand-in for the ad service's full-screen ad: loaded by loadAd, used up by show; it shows nothing.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
    }
}
