/*
 * Builds a Google Publisher banner inside a given RelativeLayout, picks its size from the
 * orientation, the screen size in dp, the calling activity and the slot, and then asks for an ad.
 * The chosen AdSize sets both the ad's size list and the height of a wrapper LinearLayout that is
 * added to the slot. If loading fails, a listener swaps in a tappable fallback image loaded with
 * Glide and tagged "backup_ad_image". When an ad later loads, that image is removed again.
 */
package com.dallalor.android.source;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

public class AdViewHelper {
	
	/**
	 * back_up_ad_url must be non-null, because it is searched for "weather", used as the ad unit
	 * id when none is set, and passed on to the fallback click intent.
	 */
	public PublisherAdView setupAdView(final RelativeLayout adview, final String back_up_ad_url, final Context context, final Activity activity, final boolean isCube, final String content_url) {

        AdSize adsize = new AdSize(320, 50);
        // Wrapper height in dp, kept in step with adsize. Every branch below sets it, except the
        // landscape 1024x90 branch, which keeps this 90.
        float aheight = 90;

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Converts pixels to dp, so 1440 px at density 3.0 gives 480 dp. The thresholds below
        // compare these dp values.
        float screenHeight = metrics.heightPixels / metrics.density;
        float screenWidth = metrics.widthPixels / metrics.density;

        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Activities other than ViewWeather need 1024 dp of width for the 1024x90 size, and
            // fall back to 480x32 otherwise. ViewWeather uses a 728 dp threshold and a 768x90 size
            // instead.
            if (!activity.getClass().getSimpleName().equals("ViewWeather")) {
                if (screenWidth >= 1024) {
                    if (screenHeight > 600) {
                        adsize = new AdSize(1024, 90);
                    } else {
                        adsize = new AdSize(480, 32);
                        aheight = 32;
                    }
                } else {
                    adsize = new AdSize(480, 32);
                    aheight = 32;
                }
            } else {
                aheight = 50;

                if (screenWidth >= 728) {
                    if (screenHeight > 600) {
                        adsize = new AdSize(768, 90);
                        aheight = 90;
                    } else {
                        adsize = new AdSize(320, 50);
                    }
                } else {
                    adsize = new AdSize(320, 50);
                }
            }
        } else {
            // Portrait needs both more than 600 dp of height and at least 728 dp of width for
            // 768x90. A 800x1280 dp screen gets it, while a 360x640 dp phone gets 320x50.
            if (screenHeight > 600) {
                if (screenWidth >= 728) {
                    aheight = 90;
                    adsize = new AdSize(768, 90);
                } else {
                    aheight = 50;
                    adsize = new AdSize(320, 50);
                }
            } else {
                aheight = 50;
                adsize = new AdSize(320, 50);
            }
        }

        // The slot overrides run after the orientation choice, so they replace it, and isCube wins
        // over the header id. The cube gets a 300 dp wrapper around its 250-high ad.
        if (isCube) {
            aheight = 300;
            adsize = new AdSize(300, 250);
        } else {
            if (adview.getId() == R.id.mainactivity_header_adview) {
                adsize = new AdSize(320, 180);
                aheight = 180;
            }
        }

        LinearLayout result = new LinearLayout(context);
        result.setOrientation(LinearLayout.VERTICAL);

        final RelativeLayout.LayoutParams adParams;

        // indexOf >= 1 does not count "weather" found at position 0. Weather and header slots wrap
        // their content; other slots get a fixed height and a gray background.
        if (back_up_ad_url.indexOf("weather") >= 1 || adview.getId() == R.id.mainactivity_header_adview) {
            adParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        } else {
            result.setBackgroundColor(Color.parseColor("#565456"));
            // Adding 0.5 before the cast rounds to the nearest pixel, so 50 dp at density 2.0
            // gives 100 px.
            int aheightPxs = (int) (aheight * context.getResources().getDisplayMetrics().density + 0.5f);
            adParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, aheightPxs);
        }

        result.setLayoutParams(adParams);
        result.setGravity(Gravity.CENTER);

        PublisherAdView adview_ad = new PublisherAdView(context);

        // Builds whose device_type resource is "tablet" offer only SMART_BANNER for ordinary
        // slots. Otherwise the computed size comes first and SMART_BANNER is the alternative.
        if (activity.getString(R.string.device_type).equals("tablet")) {
            if (isCube || adview.getId() == R.id.mainactivity_header_adview) {
                adview_ad.setAdSizes(adsize, AdSize.SMART_BANNER);
            } else {
                adview_ad.setAdSizes(AdSize.SMART_BANNER);
            }
        } else {
            adview_ad.setAdSizes(adsize, AdSize.SMART_BANNER);
        }

        adview.addView(result);

        // When no ad unit id has been set, back_up_ad_url is used as the unit id.
        if (adview_ad.getAdUnitId() == null || adview_ad.getAdUnitId().isEmpty()) {
            adview_ad.setAdUnitId(back_up_ad_url);
        }

        result.addView(adview_ad);

        adview_ad.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Clears any fallback image left by an earlier failure before showing the slot.
                if (adview.findViewWithTag("backup_ad_image") != null)
                    adview.removeView(adview.findViewWithTag("backup_ad_image"));

                adview.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Logs a legend of error codes, then the actual code.
                Log.e("HERE", "INTERNAL: 0");
                Log.e("HERE", "INVALID: 1");
                Log.e("HERE", "NETWORK: 2");
                Log.e("HERE", "NO FILL: 3");
                Log.e("HERE", "AD ERROR: " + errorCode);

                RelativeLayout.LayoutParams img_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                final LinearLayout image_layout = new LinearLayout(context);
                image_layout.setLayoutParams(img_params);
                // The tag lets onAdLoaded find this layout and remove it.
                image_layout.setTag("backup_ad_image");
                image_layout.setOrientation(LinearLayout.HORIZONTAL);

                ResizableImageView adview_ad_image = new ResizableImageView(context);
                adview_ad_image.setLayoutParams(img_params);

                String image_url;

                // The image follows the orientation, and the cube override below replaces either
                // choice.
                if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                    image_url = "http://media.example/designimages/android_app_default_ad_480x32.jpg";
                else
                    image_url = "http://media.example/designimages/android_app_default_ad_320x50.jpg";

                if (isCube)
                    image_url = "http://media.example/designimages/android_app_default_ad_300x250.jpg";

                Glide.with(context).load(image_url).into(adview_ad_image);

                adview_ad_image.setOnClickListener(v -> {
                    String url = "https://www.news-site.example";

                    // A tap builds an intent through ActionHandler that opens the fixed URL and
                    // carries back_up_ad_url.
                    Intent intent = new ActionHandler(context).getSingleIntent(
                            "action_get_url", "Sample TV", url,
                            "true", "", back_up_ad_url, "Default Sample TV Ad", true
                    );

                    context.startActivity(intent);
                });

                // Clears the wrapper and the ad view from the slot, so the fallback image becomes
                // the slot's only child.
                adview.removeAllViews();
                image_layout.addView(adview_ad_image);
                adview.addView(image_layout);
            }
        });

        PublisherAdRequest.Builder adb = new PublisherAdRequest.Builder();
        adb.addTestDevice("2B19D636E99FF8D7AC27F392F1CB7871")
                .addTestDevice("1E537260E27999B84BB35C9C5EBEDE4F")
                .addTestDevice("539EF341A4D80C5D443CBD0A24BA4425")
                .addTestDevice("DA822D11BF3134F5322CAB88CB20F418")
                .addTestDevice("36E9253C05BFF56E02AA45D67521554A");

        // A content URL is attached only when it is non-null and non-empty.
        if (content_url != null && !content_url.equals("")) {
            adb.setContentUrl(content_url);
        }

        adview_ad.loadAd(adb.build());

        // The ad is already requested here; its outcome arrives later through the listener above.
        return adview_ad;
    }
}
