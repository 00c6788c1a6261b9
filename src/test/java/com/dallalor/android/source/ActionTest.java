/*
 * Runs Robolectric checks of where a button leads: to the in-app pages at the right page, to the
 * browser, back home, or to a PDF download that ends in a notification. Tests start from the home
 * screen given by Launch.home, and the assertions expect a setup that includes a Weather
 * container. They read results from the shadow application's started-activity queue and from the
 * notification manager's notification 0. The slides helper opens the Weather pages and clears that
 * queue, so later reads see only what the tested click started.
 */
package com.dallalor.android.source;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class ActionTest {
    /**
     * A .pdf URL that several tests pair with different actions to show that the download path is
     * taken.
     */
    private static final String MENU = "https://data.newsapp.example/Apps/menu.pdf";

    @Test
    public void buttonsOpenTheirPagesTheBrowserOrHome() {
        MainActivity home = Launch.home();
        ((LinearLayout) home.findViewById(R.id.home_buttons)).getChildAt(1).performClick();
        assertFalse(home.isFinishing());
        ScreenSlideActivity slides = (ScreenSlideActivity) Device.next();
        assertEquals("Weather", slides.getIntent().getStringExtra("container"));
        ViewPager pager = slides.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        // The current page is made first.
        assertEquals("https://www.news-site.example/weather/forecast", shadowOf((WebView) pager.getChildAt(0)).getLastLoadedUrl());

        // Weather is open in its own drawer: Home, News, Weather, its three buttons, Dining.
        ExpandableListView list = DrawerTest.list(slides);
        // Group 5 is Weather's third button, so the new intent carries startPage 2 and the slide
        // screen finishes.
        DrawerTest.tapGroup(list, 5);
        assertTrue(slides.isFinishing());
        assertEquals(2, shadowOf(Device.app()).peekNextStartedActivity().getIntExtra("startPage", 0));

        DrawerTest.tapGroup(DrawerTest.list(home), 0);
        DrawerTest.tapGroup(DrawerTest.list(home), 3);
        Intent browser = shadowOf(Device.app()).getNextStartedActivity();
        // ACTION_VIEW comes only from ActionHandler's branch for extra "true", so home-drawer
        // group 3 must be a browser button.
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.news-site.example/news/contact", browser.getDataString());

        Activity other = Device.next();
        DrawerTest.tapGroup(DrawerTest.list(other), 0);
        Intent back = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // Going home clears the activities above MainActivity instead of finishing the screen
        // itself.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertFalse(other.isFinishing());
    }

    @Test
    public void aPdfButtonDownloadsIntoDownloadsAndTheNotificationOpensIt() throws Exception {
        MainActivity home = Launch.home();
        DrawerTest.tapGroup(DrawerTest.list(home), 2);
        Notification done = awaitResult();
        assertEquals("Download complete", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "menu.pdf");
        // The saved file must match byte for byte the file served from Launch.DATA.
        assertArrayEquals(Files.readAllBytes(Launch.DATA.resolve("Apps/menu.pdf")), Files.readAllBytes(file.toPath()));
        Intent open = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals("application/pdf", open.getType());
        // The viewer gets a content URI it is allowed to read, in an intent that cannot be changed.
        assertEquals("content", open.getData().getScheme());
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The notification's PendingIntent must be immutable, and the viewer reads the file
        // through a content URI it is granted access to.
        assertTrue(done.contentIntent.isImmutable());
        try (android.database.Cursor saved = Device.app().getContentResolver().query(open.getData(), null, null, null, null)) {
            assertTrue(saved.moveToFirst());
            // Querying the content URI gives the file's display name and its size on disk.
            assertEquals("menu.pdf", saved.getString(saved.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)));
            assertEquals(file.length(), saved.getLong(saved.getColumnIndex(android.provider.OpenableColumns.SIZE)));
        }
    }

    @Test
    public void aDownloadWhoseScreenIsGoneStillSavesTheFile() throws Exception {
        NavigationSlide drawer = slides();
        // A weak reference lets the test show the drawer can be collected while its download is
        // still running.
        java.lang.ref.WeakReference<NavigationSlide> gone = new java.lang.ref.WeakReference<>(drawer);
        drawer.performBtnClick(button("action_get_url", MENU, ""));
        java.util.concurrent.CountDownLatch downloaded = new java.util.concurrent.CountDownLatch(1);
        // AsyncTask's serial executor runs tasks one after another in the order they were queued,
        // so this countdown runs only after the download work queued before it.
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(downloaded::countDown);
        assertTrue(downloaded.await(10, java.util.concurrent.TimeUnit.SECONDS));
        drawer = null;
        // A single System.gc call may not collect the object, so it is tried up to 50 times.
        for (int i = 0; i < 50 && gone.get() != null; i++) {
            System.gc();
        }
        assertNull(gone.get());
        // The result reaches the main thread after the screen has gone.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "menu.pdf");
        assertArrayEquals(Files.readAllBytes(Launch.DATA.resolve("Apps/menu.pdf")), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void aMissingPdfEndsInTheErrorNotification() {
        // A URL that is not found ends in the error text instead of the completion text.
        slides().performBtnClick(button("action_get_url", "https://data.newsapp.example/Apps/missing.pdf", ""));
        assertEquals("Error downloading file", awaitResult().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void thePdfCheckWinsOverTheAction() {
        NavigationSlide drawer = slides();
        // A return-home action with a PDF URL starts no activity and downloads the file, so the
        // PDF check runs before the action is looked at.
        drawer.performBtnClick(button("action_return_home", MENU, ""));
        assertNull(shadowOf(Device.app()).getNextStartedActivity());
        assertEquals("Download complete", awaitResult().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void anyOpenExternalButTrueOpensTheInAppScreen() {
        // Extra "false" takes the in-app branch; with container Weather only that container is
        // searched, and radar is expected at index 2.
        slides().performBtnClick(button("action_get_url", "https://www.news-site.example/weather/radar", "false"));
        Intent inApp = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(ScreenSlideActivity.class.getName(), inApp.getComponent().getClassName());
        assertEquals(2, inApp.getIntExtra("startPage", 0));
    }

    @Test
    public void anIntentWithoutExtrasStartsNothingButTheScreenStillCloses() {
        NavigationSlide drawer = slides();
        // An empty action makes ActionHandler return an intent with no extras; nothing is started,
        // yet the screen still finishes.
        drawer.performBtnClick(button("", "https://www.news-site.example/weather/radar", ""));
        assertNull(shadowOf(Device.app()).getNextStartedActivity());
        assertTrue(((Activity) drawer.getContext()).isFinishing());
    }

    private static NavigationSlide slides() {
        Launch.home();
        // setup takes the activity through create, start and resume, so its drawer and pager
        // exist.
        Activity slides = Robolectric.buildActivity(ScreenSlideActivity.class, new Intent().putExtra("container", "Weather")).setup().get();
        shadowOf(Device.app()).clearNextStartedActivities();
        return new NavigationSlide(slides);
    }

    private static ButtonSetup button(String action, String data, String extra) {
        ButtonSetup button = new ButtonSetup();
        button.setAction(action);
        button.setData(data);
        button.setExtra(extra);
        // Container Weather makes ActionHandler search only Weather's buttons for the data.
        button.setContainer("Weather");
        return button;
    }

    private static Notification awaitResult() {
        NotificationManager manager = (NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The condition passed to Device.settle is true once notification 0 exists and no longer
        // shows "Download in progress".
        Device.settle(() -> shadowOf(manager).getNotification(0) != null
                && !"Download in progress".equals(shadowOf(manager).getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString()));
        // "ID" is the channel MainAppDelegate registers for downloads.
        assertEquals("ID", shadowOf(manager).getNotification(0).getChannelId());
        return shadowOf(manager).getNotification(0);
    }
}
