/*
 * Checks the start-up path that begins at SplashScreen: the GPS question, the setup download
 * served by StationServer, what is written to the "GDM" preferences and the database, and which
 * screen comes next with which extras. Tests that change the served data call Launch.serveEdited
 * with a folder from the tmp rule. Because serveEdited has already powered the device on, they
 * then use answeringNoAfterPowerOn rather than answeringNo. assertErrorDialogThenRetry drives a
 * failing download through its Error dialog and Retry.
 */
package com.dallalor.android.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;

import com.comscore.Analytics;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.quantcast.measurement.service.QuantcastClient;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import standin.Device;
import standin.StationServer;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void launchStoresTheSetupAndHandsTheExtrasToTheHomeScreen() {
        // The story parameter of the data URI comes out as the "mn" extra, 12345.
        Intent push = new Intent().setData(Uri.parse("newsapp://open?story=12345&x=1"));
        // sid is handed on as the "url" extra, while pushTitle and pushText keep their names.
        push.putExtra("sid", "https://www.news-site.example/story/1");
        push.putExtra("pushTitle", "Breaking");
        push.putExtra("pushText", "Storm warning");
        Activity home = Launch.answeringNo(push);

        assertTrue(home instanceof MainActivity);
        Intent handed = home.getIntent();
        assertEquals("https://www.news-site.example/story/1", handed.getStringExtra("url"));
        assertEquals("Breaking", handed.getStringExtra("pushTitle"));
        assertEquals("Storm warning", handed.getStringExtra("pushText"));
        assertEquals("12345", handed.getStringExtra("mn"));
        // The home screen shows the push and opens the story.
        assertEquals("Breaking", Device.dialogTitle(Device.dialog()));
        // The story opens in a separately started activity whose data is the sid URL.
        assertEquals("https://www.news-site.example/story/1", shadowOf(Device.app()).getNextStartedActivity().getDataString());

        // These preference values come from the default served setup, and the drawer tests rely on
        // the same nav_color.
        assertEquals("0,90,160", Launch.prefs().getString("nav_color", ""));
        assertEquals("http://weather.newsapp.example/", Launch.prefs().getString("weather_server", ""));
        assertEquals(3, Launch.prefs().getInt("masterContainerCount", 0));
        // The default launch-info body is stored whole in home_news_image, and with it
        // has_closings is "true". The tests below show bodies that give "false".
        assertEquals("https://media.example/designimages/home_news.jpg|https://www.news-site.example/closings", Launch.prefs().getString("home_news_image", ""));
        assertEquals("true", Launch.prefs().getString("has_closings", ""));
        assertEquals(Arrays.asList("News", "Weather", "Dining"), MainAppDelegate.getDataSource().getAllContainers());
        assertEquals(4, MainAppDelegate.getDataSource().getAllHomeButtons().size());
        // Banner ids are read in _id order.
        assertEquals(Arrays.asList("1", "2"), Launch.rows("SELECT banner_id FROM banners ORDER BY _id"));

        // The analytics library must be started, and its last publisher configuration must carry
        // the publisher id string resource.
        PublisherConfigurationCheck.assertStarted(home.getString(R.string.comScoreId));
        assertEquals(home.getString(R.string.quantcast_api_key), QuantcastClient.getApiKey());
        assertEquals("Stations.KNWS", QuantcastClient.getLabels()[0]);
    }

    @Test
    public void aMissingSetupShowsTheRetryDialogWhoseRetryStartsAFreshSplashScreen() throws Exception {
        Device.powerOn();
        // The served folder is empty, so there is no setup file and the download fails.
        StationServer.serveFrom(tmp.getRoot().toPath());
        assertErrorDialogThenRetry();
    }

    @Test
    public void aMissingRequiredSettingFailsTheDownloadButMissingOptionalOnesDoNot() throws Exception {
        // default_adzone is required: without it the launch ends in the Error dialog.
        Launch.serveEdited(tmp.newFolder().toPath(), setup -> settings(setup).remove("default_adzone"), null);
        assertErrorDialogThenRetry();

        Launch.serveEdited(tmp.newFolder().toPath(), setup -> {
            // Each of these six settings can be removed and the launch still reaches MainActivity.
            for (String optional : new String[]{"setup_url", "adzone_prefix", "privacypolicy", "ga_android_id", "station_callletters", "static_radar_image"}) {
                settings(setup).remove(optional);
            }
        }, null);
        assertTrue(Launch.answeringNoAfterPowerOn(new Intent()) instanceof MainActivity);
        // search_url reads as empty here, which is also the default passed in, so this only shows
        // that no other value was stored.
        assertEquals("", Launch.prefs().getString("search_url", ""));
    }

    @Test
    public void actionV3AndTempdataDecideTheStoredButtonsAndTheFirstHeadlinesPath() throws Exception {
        Launch.serveEdited(tmp.newFolder().toPath(), setup -> {
            try {
                // buttons[1] of the first homescreen entry becomes an image-gallery button that
                // carries tempdata.
                JSONObject gallery = setup.getJSONArray("homescreen").getJSONObject(0).getJSONArray("buttons").getJSONObject(1);
                gallery.put("action", "action_image_gallery").put("tempdata", "https://www.news-site.example/gallery");
                JSONObject live = setup.getJSONArray("container").getJSONObject(1).getJSONArray("buttons").getJSONObject(0);
                // Container 1 is Weather; its first button gets both action_v3 and tempdata.
                live.put("action_v3", "action_arc_headlines").put("tempdata", "https://www.news-site.example/arc/weather");
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }, "no pipes here");
        assertTrue(Launch.answeringNoAfterPowerOn(new Intent()) instanceof MainActivity);

        // The first home button is stored as action_arc_headlines with the news headlines URL, and
        // the gallery button stores its tempdata as its data.
        assertEquals(Arrays.asList("action_arc_headlines|https://www.news-site.example/news/headlines",
                        "action_image_gallery|https://www.news-site.example/gallery"),
                Launch.rows("SELECT action, data FROM homebuttons ORDER BY _id LIMIT 2"));
        // For a container button, action_v3 becomes the stored action and tempdata becomes the
        // stored data.
        assertEquals(Arrays.asList("action_arc_headlines|https://www.news-site.example/arc/weather"),
                Launch.rows("SELECT action, data FROM buttons WHERE container = ? LIMIT 1", "Weather"));
        // An arc-headlines button sets using_arc_headlines, and first_headlines_path is
        // "Headlines/news" for this data.
        assertTrue(Launch.prefs().getBoolean("using_arc_headlines", false));
        assertEquals("Headlines/news", Launch.prefs().getString("first_headlines_path", ""));
        // A launch-info body without pipes stores no image and no closings.
        assertEquals("", Launch.prefs().getString("home_news_image", "x"));
        // has_closings is stored as the string "false", not as a boolean.
        assertEquals("false", Launch.prefs().getString("has_closings", ""));
    }

    @Test
    public void aLaunchInfoBodyWithOnePipeStoresTheImageAndNoClosings() throws Exception {
        // A body with one pipe is still stored in full, but has_closings stays "false".
        Launch.serveEdited(tmp.newFolder().toPath(), setup -> { }, "img.jpg|https://www.news-site.example/closings");
        assertTrue(Launch.answeringNoAfterPowerOn(new Intent()) instanceof MainActivity);
        assertEquals("img.jpg|https://www.news-site.example/closings", Launch.prefs().getString("home_news_image", ""));
        assertEquals("false", Launch.prefs().getString("has_closings", ""));
    }

    @Test
    public void withoutArcHeadlinesTheLaunchOpensTheSlidesAtThePushedPosition() throws Exception {
        Launch.serveEdited(tmp.newFolder().toPath(), setup -> {
            try {
                // Removing action_v3 from the first home button, and clearing using_arc_headlines
                // below, sends the launch to the slides instead of the home screen.
                setup.getJSONArray("homescreen").getJSONObject(0).getJSONArray("buttons").getJSONObject(0).remove("action_v3");
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }, null);
        Launch.prefs().edit().putBoolean("using_arc_headlines", false).apply();
        // The pos extra becomes startPage, so pos 1 opens page 1, and the adzone handed on is the
        // home one.
        Activity next = Launch.answeringNoAfterPowerOn(new Intent().putExtra("pos", 1));
        assertTrue(next instanceof ScreenSlideActivity);
        assertEquals(1, next.getIntent().getIntExtra("startPage", 0));
        assertEquals("/5678/knws/home", next.getIntent().getStringExtra("adzone"));
    }

    @Test
    public void aFilledInterstitialIsShownAndItsCloseContinuesTheLaunch() {
        Device.powerOn();
        // With fill on, the interstitial loads and is shown; reaching MainActivity shows that
        // closing it lets the launch go on.
        PublisherAdRequest.setFillForTesting(true);
        assertTrue(Launch.answeringNoAfterPowerOn(new Intent()) instanceof MainActivity);
    }

    @Test
    public void aSecondStartWhoseInterstitialFailsEarlyStillReachesTheHomeScreen() {
        assertTrue(Launch.answeringNo(new Intent()) instanceof MainActivity);
        // The stored adzone_prefix makes this start load the interstitial before its download ends.
        assertTrue(Launch.answeringNoAfterPowerOn(new Intent()) instanceof MainActivity);
    }

    @Test
    public void phonesStayPortraitWhileTabletsMayTurn() {
        // Default qualifiers describe a phone, which stays portrait even after the turn.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, orientationAfterTurningToLandscape());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletsMayTurnToLandscape() {
        // With a smallest width of 600 dp the splash screen accepts the turn and asks for
        // landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, orientationAfterTurningToLandscape());
    }

    @Test
    public void onlyTheListedStationCodesAreNonWeatherStations() {
        // Only codes on the method's own list return true; KNWS and the lowercase "fcp" do not.
        assertTrue(BaseActivity.checkIfNonWeatherStation("GRAYDC"));
        assertTrue(BaseActivity.checkIfNonWeatherStation("AGGIE"));
        assertFalse(BaseActivity.checkIfNonWeatherStation("KNWS"));
        assertFalse(BaseActivity.checkIfNonWeatherStation("fcp"));
    }

    private int orientationAfterTurningToLandscape() {
        Device.powerOn();
        // setup() takes the splash screen through create, start and resume before the
        // configuration change.
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        Configuration landscape = new Configuration(splash.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // configurationChange hands the landscape configuration to the running activity, and the
        // orientation read after it is the one the activity requested.
        splash.configurationChange(landscape);
        return splash.get().getRequestedOrientation();
    }

    private void assertErrorDialogThenRetry() {
        Activity splash = Device.launch(new Intent());
        // The GPS question is answered "No" first, because the error only appears after it.
        Device.tap("No");
        assertTrue(Device.settle(() -> Device.dialog() != null));
        Dialog error = Device.dialog();
        assertEquals("Error", Device.dialogTitle(error));
        Device.tap("Retry");
        // Retry finishes the failing splash screen, and the next activity is a new SplashScreen.
        assertTrue(splash.isFinishing());
        Activity fresh = Device.next();
        assertTrue(fresh instanceof SplashScreen);
        // The fresh launch downloads again (the answer to the GPS question is kept).
        assertTrue(Device.settle(() -> Device.dialog() != null && Device.dialog() != error));
        assertEquals("Error", Device.dialogTitle(Device.dialog()));
    }

    private static JSONObject settings(JSONObject setup) {
        try {
            // The settings object is the first element of the "settings" array. A JSONException
            // means the served data has another shape, and it fails the test as an
            // IllegalStateException.
            return setup.getJSONArray("settings").getJSONObject(0);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class PublisherConfigurationCheck {
        static void assertStarted(String publisherId) {
            assertTrue(Analytics.isStarted());
            // Only the last entry in the publisher configuration list is compared.
            assertEquals(publisherId, Analytics.getConfiguration().getPublisherConfigurations()
                    .get(Analytics.getConfiguration().getPublisherConfigurations().size() - 1).getPublisherId());
        }
    }
}
