/*
 * Checks, under Robolectric, how AdViewHelper.setupAdView fills a banner container and how the
 * fallback image behaves. Most tests build a bare Activity through activity() and pass a fresh
 * RelativeLayout to setupAdView. assertSizes then compares the returned PublisherAdView's
 * requested sizes, in order, with the expected list, and the container's first child is checked as
 * the bar that holds the ad, for its height and colour. The tests that depend on fill call
 * PublisherAdRequest.setFillForTesting and idle the main looper so the ad load callbacks can run.
 */
package com.dallalor.android.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {

    @Test
    public void withNoFillTheHeaderShowsTheFallbackImageWhichOpensTheSite() {
        // On the launched home screen the header already holds a view tagged "backup_ad_image",
        // and the image is that view's first child.
        MainActivity home = Launch.home();
        ViewGroup header = home.findViewById(R.id.mainactivity_header_adview);
        ViewGroup fallback = header.findViewWithTag("backup_ad_image");
        ResizableImageView image = (ResizableImageView) fallback.getChildAt(0);
        // The drawable is not set right away, so the condition is passed to settle and its result
        // is asserted. The header then holds only the fallback, with no ad view beside it.
        assertTrue(Device.settle(() -> image.getDrawable() != null));
        assertEquals(1, header.getChildCount());

        // Clicking the image must start a VIEW intent for the site, not a screen inside the app.
        image.performClick();
        Intent site = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://www.news-site.example", site.getDataString());
    }

    @Test
    public void aFilledAdReplacesTheFallbackAndShowsTheContainer() {
        Activity activity = activity();
        RelativeLayout container = new RelativeLayout(activity);
        View fallback = new View(activity);
        fallback.setTag("backup_ad_image");
        container.addView(fallback);
        container.setVisibility(View.GONE);
        PublisherAdRequest.setFillForTesting(true);
        new AdViewHelper().setupAdView(container, "/5678/knws/news", activity, activity, false, "");
        // Running the queued main-looper tasks delivers the ad load, and the assertions below
        // depend on that.
        shadowOf(Looper.getMainLooper()).idle();
        // A filled ad removes the tagged fallback and makes the container visible, although it
        // started as GONE.
        assertNull(container.findViewWithTag("backup_ad_image"));
        assertEquals(View.VISIBLE, container.getVisibility());
    }

    @Test
    public void aPhoneInPortraitGetsTheStandardBannerInAGreyBarOfItsHeight() {
        Activity activity = activity();
        RelativeLayout container = new RelativeLayout(activity);
        // With default qualifiers (a phone in portrait) the request holds 320x50 followed by the
        // smart banner. The library reports the smart banner as -1 by -2, meaning full width and
        // automatic height.
        assertSizes(new AdViewHelper().setupAdView(container, "/5678/knws/news", activity, activity, false, ""), "320x50", "-1x-2");
        LinearLayout bar = (LinearLayout) container.getChildAt(0);
        // The bar is as high as the 50 of the standard banner.
        assertEquals(50, bar.getLayoutParams().height);
        assertEquals(Color.parseColor("#565456"), ((ColorDrawable) bar.getBackground()).getColor());
    }

    @Test
    public void theHeaderAndTheCubeTakeTheirOwnSizes() {
        Activity activity = activity();
        RelativeLayout header = new RelativeLayout(activity);
        header.setId(R.id.mainactivity_header_adview);
        // Giving the container the id mainactivity_header_adview turns the first size into
        // 320x180. The header bar's height stays WRAP_CONTENT (-2) rather than a fixed number.
        assertSizes(new AdViewHelper().setupAdView(header, "/5678/knws/home", activity, activity, false, ""), "320x180", "-1x-2");
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, header.getChildAt(0).getLayoutParams().height);

        RelativeLayout cube = new RelativeLayout(activity);
        // Passing true as the fifth argument asks for the 300x250 cube. Its bar is 300 high, not
        // 250.
        assertSizes(new AdViewHelper().setupAdView(cube, "/5678/knws/news", activity, activity, true, ""), "300x250", "-1x-2");
        assertEquals(300, cube.getChildAt(0).getLayoutParams().height);
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land")
    public void aNarrowLandscapeScreenGetsTheThinBanner() {
        Activity activity = activity();
        RelativeLayout container = new RelativeLayout(activity);
        // At 640x360 dp in landscape the first size becomes 480x32, and the bar's height follows
        // at 32.
        assertSizes(new AdViewHelper().setupAdView(container, "/5678/knws/news", activity, activity, false, ""), "480x32", "-1x-2");
        assertEquals(32, container.getChildAt(0).getLayoutParams().height);
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletsAskOnlyForTheSmartBannerOutsideHeaderAndCube() {
        Activity activity = activity();
        // With a smallest width of 600 dp a plain container asks only for the smart banner, while
        // the cube flag still puts 300x250 first.
        assertSizes(new AdViewHelper().setupAdView(new RelativeLayout(activity), "/5678/knws/news", activity, activity, false, ""), "-1x-2");
        assertSizes(new AdViewHelper().setupAdView(new RelativeLayout(activity), "/5678/knws/news", activity, activity, true, ""), "300x250", "-1x-2");
    }

    @Test
    public void theFallbackImageKeepsItsAspectRatioAtTheGivenWidth() {
        ResizableImageView image = new ResizableImageView(activity());
        image.setImageDrawable(new BitmapDrawable(image.getResources(), Bitmap.createBitmap(320, 50, Bitmap.Config.ARGB_8888)));
        // The width is fixed at 640 and the height is left open, so the view has to derive the
        // height: 640 × 50 / 320 = 100.
        image.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(640, image.getMeasuredWidth());
        assertEquals(100, image.getMeasuredHeight());
    }

    private static Activity activity() {
        // Device.powerOn runs before the Activity is built, and setup() then takes the Activity
        // through create, start and resume.
        Device.powerOn();
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void assertSizes(PublisherAdView ad, String... sizes) {
        StringBuilder actual = new StringBuilder();
        for (AdSize size : ad.getAdSizes()) {
            // Each size becomes "WxH" and the sizes are joined by single spaces, so "320x50 -1x-2"
            // means the standard banner and then the smart banner; the order matters.
            actual.append(actual.length() == 0 ? "" : " ").append(size.getWidth()).append('x').append(size.getHeight());
        }
        assertEquals(String.join(" ", sizes), actual.toString());
    }
}
