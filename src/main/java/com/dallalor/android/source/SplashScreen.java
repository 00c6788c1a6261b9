/*
 * Runs the launch screen. It settles location consent, tries to find the user's postal code,
 * downloads per-station setup data into the "GDM" preferences and the local data source, and may
 * show an interstitial ad before opening the main screen. These flows run side by side and meet in
 * continueSetup and showHomeActivity. MainActivity, or ScreenSlideActivity, opens only when
 * weatherMethodsFinished, setupInfoDownloaded, shownAdFlag and gotPermissionResultFlag are all
 * true. The location answer is kept under "gpsEnabled", so later launches skip the question. Two
 * AsyncTask subclasses hold the activity weakly and report back through continueSetup.
 */
package com.dallalor.android.source;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.comscore.Analytics;
import com.comscore.PublisherConfiguration;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.quantcast.measurement.service.QuantcastClient;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives location fixes from LocationHelper through updateDirectionOnObjects, the ILocation
 * callback passed to the helper's constructor.
 */
public class SplashScreen extends BaseActivity implements LocationHelper.ILocation {
    private PublisherInterstitialAd mInterstitialAd;
    /**
     * Opened in onCreate as the "GDM" file. The setup download writes into it, and onCreate reads
     * values cached by an earlier launch, such as adzone_prefix and nav_color.
     */
    private SharedPreferences sharedPrefs;

    private LocationHelper locationHelper;

    /**
     * When any of these three flags is true, the Quantcast calls are skipped.
     * updateDirectionOnObjects then also asks the weather server for the postal code instead of
     * saving the geocoder's result.
     */
    private boolean isAmazonDevice = false;
    private boolean fromAmazonStore = false;
    private boolean isBlackBerry = false;
    protected boolean mRequestingLocationUpdates;
    private PublisherAdRequest adRequest;
    /**
     * These two flags, with shownAdFlag and gotPermissionResultFlag below, must all be true before
     * showHomeActivity moves on. Each of the four is only ever set to true in this class.
     */
    private boolean weatherMethodsFinished = false;
    private boolean setupInfoDownloaded = false;
    /**
     * Set once a postal code has been stored or the user cancels the location error. It stops
     * further geocoding, stops the retry timer from restarting and cancels a pending
     * GetZipFromWXServer.
     */
    private boolean foundGPS = false;

    private boolean shownAdFlag = false;
    /**
     * Lets showHomeActivity start the next screen at most once, although continueSetup is reached
     * from many callbacks.
     */
    private boolean shownHomeActivityFlag = false;
    private boolean gotPermissionResultFlag = false;

    /**
     * Holds whichever dialog was built last. alertGPS checks it so a question already showing is
     * not stacked, and onDestroy dismisses it.
     */
    private AlertDialog mAlertDialog;

    /**
     * Retry timer for the location lookup. locationCounter counts its finished rounds across every
     * lookup this activity starts.
     */
    private CountDownTimer locationCountDownTimer;
    private int locationCounter;
    private Context context;
    private Activity activity;
    /**
     * Persistent comScore labels, built by DownloadSetupTask on its worker thread and passed to
     * the comScore configuration in its onPostExecute.
     */
    private HashMap<String, String> comscoreLabels;

    /**
     * Sends a Google Analytics screen view on every start. Unless a device flag is set, it also
     * starts Quantcast measurement with one label made from the station call letters; onStop holds
     * the matching activityStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        MainAppDelegate.getGaTracker().setScreenName("Splash Screen");
        MainAppDelegate.getGaTracker().send(new HitBuilders.ScreenViewBuilder().build());
        if (!isAmazonDevice && !fromAmazonStore && !isBlackBerry) {
            String[] quantKeys = {"Stations." + getString(R.string.call_letters)};
            QuantcastClient.activityStart(this, getString(R.string.quantcast_api_key), null, quantKeys);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        context = this;
        activity = this;

        MainAppDelegate.getGaTracker().setScreenName("Splash Screen");
        // The three device flags are fixed here, before onStart and onResume read them.
        isAmazonDevice = Build.MANUFACTURER.equalsIgnoreCase("amazon");

        // getInstallerPackageName gives null when no installer is recorded, which the null check
        // treats as not from that store.
        String installerPackageName = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        fromAmazonStore = installerPackageName != null && installerPackageName.equalsIgnoreCase("com.amazon.venezia");
        isBlackBerry = Objects.requireNonNull(System.getProperty("os.name")).equalsIgnoreCase("qnx");

        mRequestingLocationUpdates = false;
        // Opened before LocationHelper and the ad setup, since alertGPS and the ad unit id both
        // read it.
        sharedPrefs = this.getSharedPreferences("GDM", Context.MODE_MULTI_PROCESS);

        locationHelper = new LocationHelper(context, this);

        //Init AdMob
        mInterstitialAd = new PublisherInterstitialAd(context);
        // The same request object is reused by DownloadSetupTask when it loads the ad on a launch
        // with no cached adzone_prefix.
        adRequest = new PublisherAdRequest.Builder().addTestDevice("1E537260E27999B84BB35C9C5EBEDE4F").build();
        // Ties the interstitial into the launch. A loaded ad is shown only if the ad step is not
        // yet done. A failed load or a closed ad marks the ad step done and resumes setup through
        // continueSetup.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                if (!shownAdFlag) {
                    mInterstitialAd.show();
                }
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
                // An impression alone marks the ad step done but does not continue; the later
                // onAdClosed does that.
                shownAdFlag = true;
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                shownAdFlag = true;
                continueSetup();
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                shownAdFlag = true;
                continueSetup();
            }
        });

        // With an adzone_prefix cached by an earlier launch, the ad starts loading at once, in
        // parallel with the location and setup work. On a first launch, DownloadSetupTask loads it
        // instead.
        if (!sharedPrefs.getString("adzone_prefix", "").equals("")) {
            mInterstitialAd.setAdUnitId(sharedPrefs.getString("adzone_prefix", "") + "/interstitial");
            mInterstitialAd.loadAd(adRequest);
        }

        // nav_color is stored as "r,g,b". The status bar gets each channel at 80%, truncated, so
        // "200,100,50" becomes 160,80,40 and the white default becomes 204,204,204. The call is
        // guarded because setStatusBarColor needs Lollipop.
        String rgb = sharedPrefs.getString("nav_color", "255,255,255");
        String[] rgbArr = rgb.split(",");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(Color.rgb((int) (Integer.parseInt(rgbArr[0]) * .8), (int) (Integer.parseInt(rgbArr[1]) * .8), (int) (Integer.parseInt(rgbArr[2]) * .8))); //set status bar color
        }

        // Starts the location flow. onResume calls it again, so each branch must cope with being
        // reached twice.
        alertGPS();
    }

    /**
     * Picks the location step from the stored "gpsEnabled" answer. If there is no answer, it asks,
     * provided a GPS provider exists. If the answer is true, it checks the providers and requests
     * a fix. If it is false, it skips location and continues setup.
     */
    private void alertGPS() {
        final SharedPreferences.Editor spedit = sharedPrefs.edit();
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        //If no location manager (non-google devices) OR not initially asked to use GPS, ask to use GPS
        if (lm == null || !sharedPrefs.contains("gpsEnabled")) {
            // A device with no LocationManager, or none offering the GPS provider, stores No
            // without asking.
            if (lm != null && lm.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                // onCreate and onResume both ask; a question already on screen is not asked again.
                if (!isFinishing() && !isDestroyed() && (mAlertDialog == null || !mAlertDialog.isShowing())) {
                    mAlertDialog = new AlertDialog.Builder(activity)
                            .setCancelable(false)
                            .setMessage("Would you like to enable GPS?")
                            .setPositiveButton("Enable", (dialog, which) -> {
                                // The answer is stored before checking, so a return from the
                                // settings screen, which runs onResume, finds true and checks the
                                // providers again.
                                spedit.putBoolean("gpsEnabled", true).apply();
                                checkGPSEnabled();
                            })
                            .setNegativeButton("No", (dialog, which) -> {
                                spedit.putBoolean("gpsEnabled", false).apply();
                                // No counts as a finished location step, so
                                // gotPermissionResultFlag is set before continuing.
                                gotPermissionResultFlag = true;
                                continueSetup();
                            })
                            .setTitle("Enable GPS?")
                            .show();
                }
            } else {
                spedit.putBoolean("gpsEnabled", false).apply();
                gotPermissionResultFlag = true;
                continueSetup();
            }
        } else if (sharedPrefs.getBoolean("gpsEnabled", false)) {
            // A stored Enable asks for a location again on later launches and every onResume,
            // unless a question it raised is still on screen.
            if (mAlertDialog == null || !mAlertDialog.isShowing()) {
                checkGPSEnabled();
            }
        } else {
            // A stored No continues without requesting a location.
            spedit.putBoolean("gpsEnabled", false).apply();
            gotPermissionResultFlag = true;
            continueSetup();
        }
    }

    /**
     * Either the GPS provider or the network provider being on is enough to go on to the
     * permission check. With both off, the user is offered the location settings screen.
     */
    private void checkGPSEnabled() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        if (lm != null) {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } else {
            gotPermissionResultFlag = true;
            continueSetup();
            return;
        }
        if (!gps_enabled && !network_enabled) {
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                // notify user
                mAlertDialog = new AlertDialog.Builder(activity)
                        .setMessage("GPS is disabled on your device. Would you like to go to your settings to enable it now?")
                        .setPositiveButton("Yes", (dialog, which) -> {
                            Toast.makeText(activity, "Please enable GPS in your device settings.", Toast.LENGTH_SHORT).show();
                            // Setup does not continue here. When the user comes back, onResume
                            // runs alertGPS, which finds the stored true answer and calls this
                            // method again.
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        })
                        .setNegativeButton("No", (dialog, which) -> {
                            SharedPreferences.Editor speditor = sharedPrefs.edit();
                            speditor.putBoolean("gpsEnabled", false);
                            speditor.apply();
                            gotPermissionResultFlag = true;
                            continueSetup();
                        })
                        .setTitle("Enable GPS?")
                        .show();
            }
        } else {
            //gps enabled
            checkUserPermissions();
        }
    }

    /**
     * On API 23 and later, fine location is requested at runtime with request code 0, and the
     * answer arrives in onRequestPermissionsResult. If it is already granted, or on older
     * versions, the lookup starts at once.
     */
    private void checkUserPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // shouldShowRequestPermissionRationale is true only after an earlier refusal, so
                // the explanation toast appears on a repeated ask.
                if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    Toast.makeText(context, "Enable location access for weather information in your area.", Toast.LENGTH_LONG).show();
                }

                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
            } else {
                getUserLocation();
            }

            // INTERNET is checked separately with request code 1. onRequestPermissionsResult
            // treats every request code the same way.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.INTERNET)) {
                    Toast.makeText(context, "It is important the app has Internet permission.", Toast.LENGTH_LONG).show();
                }

                requestPermissions(new String[]{Manifest.permission.INTERNET}, 1);
            }

        } else {
            getUserLocation();
        }
    }

    /**
     * Registers the helper for fixes and starts a timer that can give up after several rounds. A
     * fix arrives through updateDirectionOnObjects.
     */
    private void getUserLocation() {
        // Reaching this point counts as the permission step being answered, whether or not a fix
        // ever arrives.
        gotPermissionResultFlag = true;
        if (locationHelper == null) {
            // onPause and the timer's give-up branch null the helper, so a resumed or retried
            // lookup builds a new one.
            locationHelper = new LocationHelper(context, this);
        }

        locationHelper.register();

        // A lookup started again (onResume, Retry) replaces the previous timer.
        if (locationCountDownTimer != null) {
            locationCountDownTimer.cancel();
        }
        // The timer is a fresh one-shot each time. Only onFinish does work; the 3000 ms ticks are
        // ignored.
        locationCountDownTimer = new CountDownTimer(Long.MAX_VALUE, 3000) {
            public void onFinish() {
                // Counts 1 to 3 restart the timer. The fourth onFinish, or any onFinish after
                // foundGPS is set, unregisters the helper and shows locationError. After giving up
                // the count is 4, so a Retry reaches the give-up branch on its first onFinish with
                // count 5.
                locationCounter++;
                if (locationCounter < 4 && !foundGPS) {
                    start();
                } else {
                    locationHelper.unregister();
                    locationHelper = null;
                    locationError();
                }
            }

            public void onTick(long millisUntilFinished) {
                // millisUntilFinished    The amount of time until finished.
            }
        };

        locationCountDownTimer.start();
    }

    /**
     * Only the first result decides. A grant starts the lookup. Anything else, including an empty
     * result from an interrupted request, stores No and continues setup.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        gotPermissionResultFlag = true;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            getUserLocation();
        } else {
            sharedPrefs.edit().putBoolean("gpsEnabled", false).apply();
            continueSetup();
        }
    }

    /**
     * Every step ends here. It marks the weather step done, then either starts the setup download
     * or goes straight to showHomeActivity. The download cancels itself when another one is
     * running or one has already finished.
     */
    private void continueSetup() {
        weatherMethodsFinished = true;
        if (!setupInfoDownloaded) {
            new DownloadSetupTask(this).execute();
        } else {
            showHomeActivity();
        }
    }

    private void showHomeActivity() {
        // All four step flags must be true and no screen launched yet. shownHomeActivityFlag is
        // set first, so a second caller cannot launch twice.
        if (weatherMethodsFinished && setupInfoDownloaded && shownAdFlag && gotPermissionResultFlag && !shownHomeActivityFlag) {
            shownHomeActivityFlag = true;

            // Extras from the launching intent, such as a notification's, are copied across only
            // when non-empty. Both "sid" and "url" land in the "url" extra, and "url" is copied
            // later, so it wins when both are set.
            Intent passedIntent = getIntent();
            Bundle bundle = passedIntent.getExtras();
            Intent i = new Intent(this, MainActivity.class);
            if (bundle != null) {
                if (!bundle.getString("sid", "").equals("")) {
                    i.putExtra("url", bundle.getString("sid"));
                }

                if (!bundle.getString("st", "").equals("")) {
                    i.putExtra("st", bundle.getString("st"));
                }

                if (!bundle.getString("title", "").equals("")) {
                    i.putExtra("title", bundle.getString("title"));
                }

                if (!bundle.getString("mn", "").equals("")) {
                    i.putExtra("mn", bundle.getString("mn"));
                }

                if (!bundle.getString("mc", "").equals("")) {
                    i.putExtra("mc", bundle.getString("mc"));
                }

                if (!bundle.getString("url", "").equals("")) {
                    i.putExtra("url", bundle.getString("url"));
                }

                if (!bundle.getString("pushTitle", "").equals("")) {
                    i.putExtra("pushTitle", bundle.getString("pushTitle"));
                }

                if (!bundle.getString("pushText", "").equals("")) {
                    i.putExtra("pushText", bundle.getString("pushText"));
                }

                // The data URI is read by position. For a scheme-specific part
                // "//open?mn=123&x=1", the split gives "mn=123&x=1", then the first pair "mn=123",
                // then the value "123", which is stored as "mn" whatever its key is. A part
                // without "?" or "=" throws and is caught, leaving the extras as they were.
                try {
                    Uri intentUri = passedIntent.getData();
                    if (intentUri != null) {
                        String intentStr = intentUri.getSchemeSpecificPart();
                        if (intentStr != null) {
                            String url = intentStr.split("\\?")[1];
                            String item = url.split("&")[0];
                            String value = item.split("=")[1];
                            if (!value.equals("")) {
                                i.putExtra("mn", value);
                            }
                        }
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }

                // The preference defaults to true. When it is false, the intent built above is
                // replaced, so none of the copied extras reach ScreenSlideActivity. It gets the
                // "pos" extra as its start page and the default adzone. This switch is reached
                // only when the launching intent carried extras.
                if (!sharedPrefs.getBoolean("using_arc_headlines", true)) {
                    i = new Intent(this, ScreenSlideActivity.class);
                    i.putExtra("startPage", bundle.getInt("pos", 0));
                    i.putExtra("container", "");
                    i.putExtra("adzone", sharedPrefs.getString("default_adzone", ""));
                }
            }
            // finish removes the splash screen, so Back does not return to it.
            activity.startActivity(i);
            activity.finish();
        } else {
            // While a step is still open, a new DownloadSetupTask is started. If setup is already
            // downloaded or a download is running, it cancels in onPreExecute, and the launch
            // waits for the open step's own callback.
            new DownloadSetupTask(this).execute();
        }
    }

    /**
     * Stops location updates whenever the screen is left. onResume calls alertGPS, which can start
     * a new lookup with a new helper.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (locationHelper != null) {
            locationHelper.unregister();
            locationHelper = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts Quantcast measurement under the same device check as onStart, then re-runs the
        // location flow, for example after a visit to the location settings.
        if (!isAmazonDevice && !fromAmazonStore && !isBlackBerry) {
            QuantcastClient.activityStart(this);
        }
        alertGPS();
    }

    /**
     * Pairs with the activityStart calls in onStart and onResume, under the same device check.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (!isAmazonDevice && !fromAmazonStore && !isBlackBerry) {
            QuantcastClient.activityStop();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses a showing dialog so the window is not leaked. It also stops the helper and the
        // timer, so neither calls back into a destroyed activity.
        super.onDestroy();
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }

        if (locationHelper != null) {
            locationHelper.unregister();
            locationHelper = null;
        }

        if (locationCountDownTimer != null) {
            locationCountDownTimer.cancel();
            locationCountDownTimer = null;
        }
    }

    /**
     * Turns a fix into a postal code until foundGPS is set. The coordinates of the geocoder's
     * first address replace the raw fix, and up to 10 addresses at those coordinates are searched
     * for the first with a postal code. Any exception, such as an empty first list, ends in
     * locationError. continueSetup runs after every fix, found or not.
     */
    @Override
    public void updateDirectionOnObjects(Location mCurrentLocation) {
        if (!foundGPS) {
            final Geocoder geocoder = new Geocoder(context);
            try { //LAT/LNG to ZIP
                String zip = "";
                List<Address> list = geocoder.getFromLocation(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude(), 1);
                double lat = list.get(0).getLatitude();
                double lng = list.get(0).getLongitude();

                List<Address> returnZipList = geocoder.getFromLocation(lat, lng, 10);
                for (Address address : Objects.requireNonNull(returnZipList)) {
                    if (address.getPostalCode() != null) {
                        zip = address.getPostalCode();
                        break;
                    }
                }

                // On other devices, the accuracy, coordinates and time of the fix are kept in
                // preferences, and the postal code replaces the previous "Current Location" entry.
                // A longitude of exactly 0, or no postal code, is treated as a failed lookup.
                if (!isAmazonDevice && !fromAmazonStore && !isBlackBerry) {
                    sharedPrefs.edit().putString("location_accuracy", mCurrentLocation.getAccuracy() + "").apply();
                    if (lng != 0) {
                        sharedPrefs.edit().putString("location_longitude", Double.toString(lng)).apply();
                        sharedPrefs.edit().putString("location_latitude", Double.toString(lat)).apply();
                    } else {
                        locationError();
                    }
                    sharedPrefs.edit().putLong("location_time", System.currentTimeMillis()).apply();

                    if (!zip.isEmpty()) {
                        foundGPS = true;
                        MainAppDelegate.getDataSource().deleteCurrentLocation();
                        MainAppDelegate.getDataSource().addLocation("1", "Current Location", zip, "true");
                    } else {
                        locationError();
                    }
                } else if (lng != 0) {
                    // Flagged devices ask the weather server for the postal code.
                    // GetZipFromWXServer stores it and continues setup.
                    String[] latLngArr = {Double.toString(lat), Double.toString(lng)};
                    new GetZipFromWXServer(this).execute(latLngArr);
                } else {
                    locationError();
                }
            } catch (Exception e) {
                e.printStackTrace();
                locationError();
            }
        }
        continueSetup();
    }

    /**
     * Marks the location step answered and offers a choice. Retry restarts the lookup; Cancel
     * stores No and continues setup. The dialog is shown through runOnUiThread, so the show call
     * lands on the main thread whichever thread calls this.
     */
    private void locationError() {
        gotPermissionResultFlag = true;
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            mAlertDialog = new AlertDialog.Builder(activity)
                    .setTitle("Error")
                    .setMessage("There was an error getting your location. Please contact support if problem continues. Would you like to try again?")
                    .setCancelable(false)
                    .setPositiveButton("Retry", (dialog, which) -> {
                        getUserLocation();
                    })
                    .setNegativeButton("Cancel", (dialog, which) -> {
                        // foundGPS stops later fixes from being geocoded and keeps a running timer
                        // from restarting.
                        foundGPS = true;
                        sharedPrefs.edit().putBoolean("gpsEnabled", false).apply();
                        continueSetup();
                    })
                    .create();

            activity.runOnUiThread(() -> mAlertDialog.show());
        }
    }

    /**
     * Any device whose device_type resource is not "phone" follows a turn to landscape. Every
     * other case, including a tablet in portrait, is locked to portrait.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (!getString(R.string.device_type).equals("phone") && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Fetches a postal code for a latitude and longitude from the weather server on a worker
     * thread and stores it as the current location. It holds the activity weakly, so the task does
     * not keep it alive.
     */
    static class GetZipFromWXServer extends AsyncTask<String, String, Boolean> {
        private final WeakReference<SplashScreen> activityReference;

        GetZipFromWXServer(SplashScreen activity) {
            activityReference = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // An already found postal code cancels the task. A task cancelled before it starts
            // never runs doInBackground and skips onPostExecute.
            if (activityReference.get().foundGPS) {
                this.cancel(false);
            }
        }

        @Override
        protected Boolean doInBackground(String... args) {
            // Arguments come in the order built by updateDirectionOnObjects: latitude first, then
            // longitude, both as decimal strings.
            String lat = args[0];
            String lng = args[1];

            HttpClient httpclient = new DefaultHttpClient();
            // Uses the weather_server saved by the setup download, or a built-in default. The
            // server's whole response body is taken as the postal code.
            String weatherServer = activityReference.get().sharedPrefs.getString("weather_server", "http://weather.newsapp.example/");
            HttpGet httpget = new HttpGet(weatherServer + "getzip.php?lat=" + lat + "&lng=" + lng);
            ResponseHandler<String> responseHandler = new BasicResponseHandler();
            try {
                // BasicResponseHandler throws an IOException subclass for any status of 300 or
                // more, which lands in the catch and returns false.
                String zip = httpclient.execute(httpget, responseHandler);
                MainAppDelegate.getDataSource().deleteCurrentLocation();
                MainAppDelegate.getDataSource().addLocation("1", "Current Location", zip, "true");

                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } finally {
                // Shutting down the connection manager in finally releases the connection on
                // success and failure alike.
                httpclient.getConnectionManager().shutdown();
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Setup continues whatever the result, so a failed lookup still lets the launch
            // finish.
            if (activityReference.get() != null) {
                activityReference.get().continueSetup();
            }
        }
    }

    /**
     * Downloads the station's setup document and rebuilds the stored settings, home buttons,
     * container buttons and banners from it, then fetches launch info and the ad-tracking label.
     * onPostExecute marks setup downloaded, starts comScore and settles the ad step, or offers a
     * retry when the work failed.
     */
    public static class DownloadSetupTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Static, so every task instance shares it. It is set when a download begins and cleared
         * in onPostExecute, which makes overlapping executes cancel.
         */
        private static boolean currentlyDownloadingFlag = false;
        private final WeakReference<SplashScreen> activityReference;

        DownloadSetupTask(SplashScreen activity) {
            activityReference = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cancelling here means neither doInBackground nor onPostExecute runs for this
            // instance.
            if (currentlyDownloadingFlag || activityReference.get().setupInfoDownloaded) {
                this.cancel(false);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Without a data source nothing is downloaded, and the false result becomes the retry
            // dialog in onPostExecute.
            if (MainAppDelegate.getDataSource() != null) {
                currentlyDownloadingFlag = true;
                JSONObject setupObj;
                JSONParser jsonParser = new JSONParser();
                try {
                    // The setup file name uses the lowercased call_letters resource. A missing
                    // required key anywhere below throws JSONException, which is caught at the
                    // end, and the task returns false.
                    setupObj = jsonParser.parseJSON("https://data.newsapp.example/Apps/setup_" + activityReference.get().getString(R.string.call_letters).toLowerCase() + ".txt");
                    if (setupObj != null) {
                        activityReference.get().sharedPrefs.getAll().clear();
                        // Stored home buttons, container buttons and banners are deleted before
                        // this document's entries are inserted.
                        MainAppDelegate.getDataSource().deleteAllHomeButtons();
                        MainAppDelegate.getDataSource().deleteAllButtons();
                        MainAppDelegate.getDataSource().deleteAllBanners();
                        JSONObject arrayObj = setupObj.getJSONObject("setup");

                        JSONArray settingArray = arrayObj.getJSONArray("settings");
                        SharedPreferences.Editor editor = activityReference.get().sharedPrefs.edit();
                        // The same keys are written for each element of "settings", so with
                        // several elements the last one's values win.
                        for (int i = 0; i < settingArray.length(); i++) {
                            JSONObject obj = settingArray.getJSONObject(i);

                            if (!obj.isNull("setup_url")) {
                                editor.putString("setup_url", obj.getString("setup_url"));
                            }

                            // Keys read with getString here and below are required. Optional ones
                            // are guarded by isNull, has or optString.
                            editor.putString("domain", obj.getString("domain"));

                            if (!obj.isNull("ym_template_id")) {
                                editor.putString("ym_template_id", obj.getString("ym_template_id"));
                            }

                            String domainPrefix = "";
                            if (obj.has("domainPrefix")) {
                                domainPrefix = obj.getString("domainPrefix");
                                editor.putString("domainPrefix", domainPrefix);
                            }

                            if (obj.has("station_callletters")) {
                                editor.putString("station_callletters", obj.getString("station_callletters"));
                                // Only the three listed call letters get a search path under their
                                // domainPrefix. Every other station stores an empty search_url.
                                if (obj.getString("station_callletters").equals("keyc") || obj.getString("station_callletters").equals("wwny") || obj.getString("station_callletters").equals("wvir")) {
                                    editor.putString("search_url", domainPrefix + "/search/");
                                } else {
                                    editor.putString("search_url", "");
                                }
                            }

                            editor.putString("ad_callletters", obj.getString("ad_callletters"));
                            editor.putString("default_zip_code", obj.getString("default_zip_code"));

                            if (!obj.isNull("static_radar_image")) {
                                editor.putString("static_radar_image", obj.getString("static_radar_image"));
                            }

                            String adZonePrefix = obj.optString("adzone_prefix", "");
                            // An empty adzone_prefix leaves any earlier stored value in place.
                            // onPostExecute and the next onCreate read that value to build the ad
                            // unit id.
                            if (!adZonePrefix.equals("")) {
                                editor.putString("adzone_prefix", adZonePrefix);
                            }

                            editor.putString("default_adzone", obj.getString("default_adzone"));

                            editor.putString("widget_path", obj.getString("widget_path"));
                            editor.putString("home_news_path", obj.getString("home_news_path"));
                            editor.putString("closings_url", obj.getString("closings_url"));
                            editor.putString("sports_server", obj.getString("sports_server"));
                            editor.putString("weather_server", obj.getString("weather_server"));
                            editor.putString("closings_server", obj.getString("closings_server"));
                            // These two keys get placeholder values here, and the launch-info
                            // request below overwrites them.
                            editor.putString("has_closings", "false");
                            editor.putString("home_news_image", "false|");

                            if (!obj.isNull("google_maps_api_android")) {
                                editor.putString("google_maps_api", obj.getString("google_maps_api_android"));
                            }

                            editor.putString("vast_url_live", obj.getString("vast_url_live"));
                            editor.putString("theme", obj.getString("theme"));
                            editor.putString("nav_color", obj.getString("nav_color"));
                            editor.putString("enable_interstitial", obj.getString("enable_interstitial"));

                            // termsofuse must be present, unlike the keys below, which are checked
                            // with has first.
                            if (!obj.getString("termsofuse").isEmpty()) {
                                editor.putString("termsofuse", obj.getString("termsofuse"));
                            }

                            if (obj.has("privacypolicy") && !obj.getString("privacypolicy").isEmpty()) {
                                editor.putString("privacypolicy", obj.getString("privacypolicy"));
                            }

                            if (obj.has("ga_android_id") && !obj.getString("ga_android_id").isEmpty()) {
                                editor.putString("ga_android_id", obj.getString("ga_android_id"));
                            }

                            if (obj.has("ga_android_tablet_id") && !obj.getString("ga_android_tablet_id").isEmpty()) {
                                editor.putString("ga_android_tablet_id", obj.getString("ga_android_tablet_id"));
                            }

                            if (obj.has("weather_app_android") && !obj.getString("weather_app_android").isEmpty()) {
                                editor.putString("weather_app_android", obj.getString("weather_app_android"));
                            }
                        }

                        // One apply covers all settings, before the buttons are built.
                        editor.apply();

                        JSONArray homeArray = arrayObj.getJSONArray("homescreen");
                        boolean foundHeadlinesButton = false;
                        for (int j = 0; j < homeArray.length(); j++) {
                            JSONObject jObj = homeArray.getJSONObject(j);
                            JSONArray buttonArray = jObj.getJSONArray("buttons");
                            // Rewritten for each "homescreen" entry, so the last entry's button
                            // count is the one kept.
                            activityReference.get().sharedPrefs.edit().putInt("masterButtonCount", buttonArray.length()).apply();
                            // Counts the buttons in this entry that have action_v3.
                            // first_headlines_path is stored only when the entry's first such
                            // button is an arc headlines action.
                            int foundHeadlineCount = 0;
                            for (int i = 0; i < buttonArray.length(); i++) {
                                JSONObject obj = buttonArray.getJSONObject(i);

                                String data = "";

                                if (obj.has("data")) {
                                    data = obj.getString("data");
                                }

                                String extra = "";
                                if (obj.has("extra")) {
                                    extra = obj.getString("extra");
                                }

                                String action = "";
                                if (obj.has("action")) {
                                    action = obj.getString("action");


                                    if (!foundHeadlinesButton && obj.getString("action").contains("action_headlines")) {
                                        foundHeadlinesButton = true;
                                    }

                                    // Gallery actions take their data from "tempdata" instead of
                                    // "data".
                                    if (obj.getString("action").equals("action_video_gallery") || obj.getString("action").equals("action_image_gallery")) {
                                        data = obj.getString("tempdata");
                                    }
                                }

                                // action_v3, when present, replaces action. Arc headlines also
                                // switch on using_arc_headlines and read "tempdata"; live streams
                                // use the button's "id" as data.
                                if (obj.has("action_v3")) {
                                    action = obj.getString("action_v3");
                                    if (action.contains("action_arc_headlines")) {
                                        editor.putBoolean("using_arc_headlines", true).apply();
                                        data = obj.getString("tempdata");
                                        if (foundHeadlineCount == 0) {
                                            // Falls back to "Headlines/news" when the button has
                                            // no data. This path becomes the placement parameter
                                            // of the launch-info request.
                                            editor.putString("first_headlines_path", obj.optString("data", "Headlines/news")).apply();
                                        }
                                    } else if (action.contains("action_live_stream")) {
                                        data = obj.getString("id");
                                    }

                                    foundHeadlineCount++;
                                }

                                // title, image and adzone are required for every home button.
                                MainAppDelegate.getDataSource().createHomeButton(obj.getString("title"), data, extra, obj.getString("image"), action, obj.getString("adzone"));
                            }
                        }

                        // Container buttons are stored with their container's title. Missing
                        // optional fields, including the titles, become empty strings.
                        JSONArray containerArray = arrayObj.getJSONArray("container");
                        for (int j = 0; j < containerArray.length(); j++) {
                            JSONObject jObj = containerArray.getJSONObject(j);
                            JSONArray buttonArray = jObj.getJSONArray("buttons");
                            for (int i = 0; i < buttonArray.length(); i++) {
                                JSONObject obj = buttonArray.getJSONObject(i);

                                String data = "";
                                if (obj.has("data")) {
                                    data = obj.getString("data");
                                }

                                String extra = "";
                                if (obj.has("extra")) {
                                    extra = obj.getString("extra");
                                }

                                String action = "";
                                if (obj.has("action")) {
                                    action = obj.getString("action");

                                    if (obj.getString("action").equals("action_video_gallery") || obj.getString("action").equals("action_image_gallery")) {
                                        data = obj.getString("tempdata");
                                    }
                                }

                                if (obj.has("action_v3")) {
                                    action = obj.getString("action_v3");
                                    if (action.equals("action_arc_headlines")) {
                                        data = obj.getString("tempdata");
                                    }
                                }

                                String title = "";
                                if (obj.has("title")) {
                                    title = obj.getString("title");
                                }

                                String containerTitle = "";
                                if (jObj.has("title")) {
                                    containerTitle = jObj.getString("title");
                                }

                                String adzone = "";
                                if (obj.has("adzone")) {
                                    adzone = obj.getString("adzone");
                                }

                                MainAppDelegate.getDataSource().createButton(title, data, extra, action, containerTitle, adzone);
                            }
                        }

                        // masterContainerCount is the number of containers the data source reports
                        // after the inserts.
                        List<String> containers = MainAppDelegate.getDataSource().getAllContainers();
                        activityReference.get().sharedPrefs.edit().putInt("masterContainerCount", containers.size()).apply();

                        // Each banner must carry all thirteen fields read below, or the whole
                        // download fails.
                        JSONArray quickPicksArray = arrayObj.getJSONArray("banners");

                        for (int i = 0; i < quickPicksArray.length(); i++) {
                            JSONObject jObj = quickPicksArray.getJSONObject(i);

                            MainAppDelegate.getDataSource().createBanner(jObj.getString("id"), jObj.getString("image"), jObj.getString("image2x"), jObj.getString("image_land"), jObj.getString("image_land2x"), jObj.getString("link"), jObj.getString("module"), jObj.getString("type"), jObj.getString("startDate"), jObj.getString("endDate"), jObj.getString("startTime"), jObj.getString("endTime"), jObj.getString("days"));
                        }
                    }
                    // The launch-info request runs even when the setup document parsed to null.
                    // Its IOException also ends in a false result.
                    try {
                        SharedPreferences preferences = activityReference.get().sharedPrefs;
                        String name = URLEncoder.encode(preferences.getString("first_headlines_path", ""), "utf-8");
                        // A random number sent as the abc parameter makes each request URL differ.
                        int randomNumberInt = new Random().nextInt();
                        URL url = new URL("https://data.newsapp.example/arc/templates/app_launch_info/?site=" + activityReference.get().getString(R.string.call_letters).toLowerCase() + "&placement=" + name + "&abc=" + randomNumberInt);
                        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setDoOutput(false);
                        urlConnection.setRequestMethod("GET");
                        urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
                        // A stalled read fails after 3 seconds and a connect attempt after 5, each
                        // with an IOException.
                        urlConnection.setReadTimeout(3000);
                        urlConnection.setConnectTimeout(5000);
                        urlConnection.connect();
                        BufferedInputStream bin = new BufferedInputStream(urlConnection.getInputStream());
                        BufferedReader streamReader = new BufferedReader(new InputStreamReader(bin));
                        StringBuilder responseStrBuilder = new StringBuilder();

                        String inputStr;
                        // Lines are joined without separators, so a multi-line body is split on
                        // pipes as one string.
                        while ((inputStr = streamReader.readLine()) != null) {
                            responseStrBuilder.append(inputStr);
                        }
                        urlConnection.disconnect();
                        String jsonString = responseStrBuilder.toString();
                        // The launch info body is pipe-separated. For example
                        // "img.jpg|link|closings_true" stores "img.jpg|link" as home_news_image
                        // and sets has_closings to "true". A body with no pipe stores an empty
                        // image value, and one without a third part leaves has_closings "false".
                        String[] splitString = jsonString.split("\\|");
                        String imageCheck = "";
                        String newsCheck = "closings_false";

                        if (splitString.length > 1) {
                            imageCheck = splitString[0] + "|" + splitString[1];
                            if (splitString.length > 2) {
                                newsCheck = splitString[2];
                            }
                        }

                        imageCheck = imageCheck.trim();
                        preferences.edit().putString("home_news_image", imageCheck).apply();

                        if (newsCheck.toLowerCase(Locale.ENGLISH).contains("closings_true")) {
                            preferences.edit().putString("has_closings", "true").apply();
                        } else {
                            preferences.edit().putString("has_closings", "false").apply();
                        }

                        // The label is "0" when the user limits ad tracking, "1" otherwise, and
                        // empty when the advertising id cannot be read. getAdvertisingIdInfo
                        // blocks and must not run on the main thread, so it runs in
                        // doInBackground.
                        activityReference.get().comscoreLabels = new HashMap<>();
                        try {
                            if (AdvertisingIdClient.getAdvertisingIdInfo(activityReference.get()).isLimitAdTrackingEnabled()) {
                                activityReference.get().comscoreLabels.put("cs_ucfr ", "0");
                            } else {
                                activityReference.get().comscoreLabels.put("cs_ucfr ", "1");
                            }
                        } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
                            Log.e("GDM", "There was an error in SetAdIdClient. Error: " + e.getMessage());
                            activityReference.get().comscoreLabels.put("cs_ucfr ", "");
                        }

                        // Only a run that reaches this point, after the launch info was stored,
                        // counts as success.
                        return true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Cleared first, so a later execute can run again, even when the activity is gone.
            currentlyDownloadingFlag = false;
            // A splash screen that is gone by now has no launch left to go on with.
            if (activityReference.get() == null) {
                return;
            }
            // Set on failure too, so continueSetup starts no more downloads. A failed run recovers
            // only through the Retry dialog below, which relaunches the splash screen.
            activityReference.get().setupInfoDownloaded = true;
            if (result) {
                if (activityReference.get() != null) {
                    // comScore gets the station's publisher id and the labels built in
                    // doInBackground, and is started with the application context.
                    PublisherConfiguration myPublisherConfig = ((PublisherConfiguration.Builder) new PublisherConfiguration.Builder()
                            .publisherId(activityReference.get().getResources().getString(R.string.comScoreId))
                            .persistentLabels(activityReference.get().comscoreLabels))
                            .build();

                    Analytics.getConfiguration().addClient(myPublisherConfig);
                    Analytics.getConfiguration().setUsagePropertiesAutoUpdateMode(20500);
                    Analytics.start(activityReference.get().getApplicationContext());

                    // Setup continues right away when the ad step is already done (the ad that
                    // onCreate requested failed to load or was shown), and the interstitial step
                    // is skipped, and counted as done, unless the setup data sets
                    // enable_interstitial to exactly "1" and an adzone_prefix is known.
                    if (activityReference.get().shownAdFlag || !activityReference.get().sharedPrefs.getString("enable_interstitial", "0").equals("1") || activityReference.get() == null || activityReference.get().isFinishing() || activityReference.get().isDestroyed() || activityReference.get().sharedPrefs.getString("adzone_prefix", "").equals("")) {
                        activityReference.get().shownAdFlag = true;
                        activityReference.get().continueSetup();
                    } else {
                        // An interstitial's ad unit id can be set only once. This branch loads the
                        // ad only when onCreate found no cached adzone_prefix, such as on the
                        // first launch. Otherwise the ad requested in onCreate is still loading, and
                        // its listener continues setup.
                        if (activityReference.get().mInterstitialAd.getAdUnitId() == null) {
                            activityReference.get().mInterstitialAd.setAdUnitId(activityReference.get().sharedPrefs.getString("adzone_prefix", "") + "/interstitial");
                            activityReference.get().mInterstitialAd.loadAd(activityReference.get().adRequest);
                        }
                    }
                }
            } else {
                if (activityReference.get() == null || activityReference.get().isFinishing() || activityReference.get().isDestroyed()) {
                    return;
                }
                // Retry starts a fresh SplashScreen and finishes this one, so every flag starts
                // over; Cancel only finishes.
                activityReference.get().mAlertDialog = new AlertDialog.Builder(activityReference.get())
                        .setTitle("Error")
                        .setMessage("There was an error downloading app data. If problem persists, please check your internet connection. Retry?")
                        .setPositiveButton("Retry", (dialog, which) -> {
                            Intent i = new Intent(activityReference.get(), SplashScreen.class);
                            activityReference.get().startActivity(i);
                            activityReference.get().finish();
                        })
                        .setNegativeButton("Cancel", (dialog, which) -> activityReference.get().finish())
                        .create();

                activityReference.get().runOnUiThread(() -> activityReference.get().mAlertDialog.show());
            }
        }
    }
}
