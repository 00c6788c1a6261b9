package com.dallalor.android.source;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * The application: opens the data source once, hands out the Google Analytics tracker and
 * registers the notification channel that file downloads post to.
 */
public class MainAppDelegate extends Application {
    private static MainAppDelegate instance;
    private static DataSource dataSource;
    private static Tracker gaTracker;
    private static String gaTrackerId;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        dataSource = new DataSource(this);
        dataSource.getWritableDatabase();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("ID", "Downloads", NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    public static DataSource getDataSource() {
        return dataSource;
    }

    /**
     * The tracker for the stored tracking id (the tablet one on tablets); a new one is made when
     * a setup download changes that id.
     */
    public static synchronized Tracker getGaTracker() {
        SharedPreferences prefs = instance.getSharedPreferences("GDM", MODE_PRIVATE);
        String key = instance.getString(R.string.device_type).equals("tablet") ? "ga_android_tablet_id" : "ga_android_id";
        String trackingId = prefs.getString(key, "");
        if (gaTracker == null || !trackingId.equals(gaTrackerId)) {
            gaTracker = GoogleAnalytics.getInstance(instance).newTracker(trackingId);
            gaTrackerId = trackingId;
        }
        return gaTracker;
    }
}
