/*
 * Shows one container's buttons as swipeable WebView pages, driven by the extras ActionHandler
 * puts in its intent: "container", "startPage" and "adzone". The page list comes from
 * getButtonsForContainer, the same list ActionHandler searched, so startPage points at the same
 * button. The ViewPager's adapter builds a WebView for each page the pager asks for and takes it
 * out of the pager when the pager drops it.
 */
package com.dallalor.android.source;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

/**
 * A container's buttons as swipeable pages, each loading its button's data URL, from the page
 * "startPage" on, with the drawer for that container and a banner in "adzone". An empty container
 * means the first one.
 */
public class ScreenSlideActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.activity_screen_slide, frameLayout);

        String source = getIntent().getStringExtra("container");
        // A missing extra is turned into an empty container name.
        setContainer(source == null ? "" : source);

        List<String> containers = MainAppDelegate.getDataSource().getAllContainers();
        // An empty name falls back to the first stored container; with containers [News, Weather]
        // and no extra, the pages are News's buttons. When nothing is stored, the empty name is
        // kept.
        String pageContainer = !container.isEmpty() || containers.isEmpty() ? container : containers.get(0);
        final List<ButtonSetup> pages = MainAppDelegate.getDataSource().getButtonsForContainer(pageContainer);

        ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                // Each page's key object is its WebView, so the test is simple identity.
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup collection, int position) {
                WebView page = new WebView(ScreenSlideActivity.this);
                // A plain WebViewClient keeps links loading inside this WebView instead of handing
                // them to another app.
                page.setWebViewClient(new WebViewClient());
                page.loadUrl(pages.get(position).getData());
                collection.addView(page);
                return page;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup collection, int position, @NonNull Object page) {
                collection.removeView((View) page);
            }
        });
        int startPage = getIntent().getIntExtra("startPage", 0);
        pager.setCurrentItem(startPage);

        String adzone = getIntent().getStringExtra("adzone");
        // A startPage past the end, such as 3 with three pages, gives an empty content URL for the
        // banner.
        String contentUrl = startPage < pages.size() ? pages.get(startPage).getData() : "";
        new AdViewHelper().setupAdView(findViewById(R.id.slide_adview), adzone == null ? "" : adzone, this, this, false, contentUrl);
    }
}
