// Stand-in for Google Mobile Ads' PublisherAdRequest (the SDK is not served here). There is no ad
// server: every load ends in onAdFailedToLoad with the no-fill code, posted on the main looper,
// unless a test has called setFillForTesting(true), when it ends in onAdLoaded.
package com.google.android.gms.ads.doubleclick;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdListener;

import java.util.ArrayList;
import java.util.List;

public final class PublisherAdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    private static boolean fill = false;

    private final List<String> testDevices;
    private final String contentUrl;

    private PublisherAdRequest(Builder builder) {
        testDevices = builder.testDevices;
        contentUrl = builder.contentUrl;
    }

    public static void setFillForTesting(boolean fillLoads) {
        fill = fillLoads;
    }

    boolean deliver(final AdListener listener) {
        final boolean filled = fill;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) {
                return;
            }
            if (filled) {
                listener.onAdLoaded();
            } else {
                listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
            }
        });
        return filled;
    }

    public static final class Builder {
        private final List<String> testDevices = new ArrayList<>();
        private String contentUrl;

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public Builder setContentUrl(String url) {
            contentUrl = url;
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest(this);
        }
    }
}
