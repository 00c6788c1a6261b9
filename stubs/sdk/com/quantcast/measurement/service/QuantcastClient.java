// Stand-in for Quantcast's QuantcastClient (the SDK is not served here): counts the activities
// started and stopped and keeps the key and labels it is given; sends nothing.
package com.quantcast.measurement.service;

import android.app.Activity;

public final class QuantcastClient {
    private static String apiKey;
    private static String[] labels;
    private static int activeActivities;

    private QuantcastClient() {
    }

    public static void activityStart(Activity activity, String apiKey, String userId, String[] labels) {
        QuantcastClient.apiKey = apiKey;
        QuantcastClient.labels = labels;
        activeActivities++;
    }

    public static void activityStart(Activity activity) {
        activeActivities++;
    }

    public static void activityStop() {
        activeActivities = Math.max(0, activeActivities - 1);
    }

    public static String getApiKey() {
        return apiKey;
    }

    public static String[] getLabels() {
        return labels;
    }

    public static int getActiveActivities() {
        return activeActivities;
    }
}
