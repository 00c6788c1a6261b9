// Stand-in for Google Mobile Ads' PublisherInterstitialAd (the SDK is not served here): the unit id
// can be set once; loadAd answers through PublisherAdRequest (no fill by default); show() of a
// filled ad reports the impression, then the close, on the main looper.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdListener;

public class PublisherInterstitialAd {
    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public PublisherInterstitialAd(Context context) {
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String unitId) {
        if (adUnitId != null) {
            throw new IllegalStateException("The ad unit ID can only be set once on an interstitial ad.");
        }
        adUnitId = unitId;
    }

    public void loadAd(PublisherAdRequest request) {
        loaded = request.deliver(adListener);
    }

    public void show() {
        if (!loaded || adListener == null) {
            return;
        }
        loaded = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            adListener.onAdImpression();
            adListener.onAdClosed();
        });
    }
}
