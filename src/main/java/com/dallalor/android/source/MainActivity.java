/*
 * Builds the home screen inside the base layout's frame: a header banner for the stored default ad
 * zone, then one plain Button per stored home button, in stored order, with each click handed to
 * NavigationSlide. After that it reads the launch intent, showing a dialog for a push message and
 * opening a "url" extra at once as a browser button.
 */
package com.dallalor.android.source;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;

/**
 * The home screen: the drawer, the header banner and the homescreen buttons of the setup.
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.activity_main, frameLayout);
        setContainer("home");

        RelativeLayout header = findViewById(R.id.mainactivity_header_adview);
        // Gives "" when no default ad zone has been stored.
        String adzone = getSharedPreferences("GDM", MODE_PRIVATE).getString("default_adzone", "");
        new AdViewHelper().setupAdView(header, adzone, this, this, false, "");

        LinearLayout homeButtons = findViewById(R.id.home_buttons);
        for (final ButtonSetup button : MainAppDelegate.getDataSource().getAllHomeButtons()) {
            Button row = new Button(this);
            row.setText(button.getTitle());
            row.setOnClickListener(v -> new NavigationSlide(this).performBtnClick(button));
            homeButtons.addView(row);
        }

        // A push message is shown; a URL handed on from the launch is opened as a URL button.
        Intent intent = getIntent();
        // Either extra alone is enough to show the dialog.
        if (intent.hasExtra("pushTitle") || intent.hasExtra("pushText")) {
            new AlertDialog.Builder(this)
                    .setTitle(intent.getStringExtra("pushTitle"))
                    .setMessage(intent.getStringExtra("pushText"))
                    .setPositiveButton("OK", null)
                    .show();
        }
        if (intent.hasExtra("url")) {
            ButtonSetup link = new ButtonSetup();
            // getStringExtra would give null for a missing title, so this keeps the title an empty
            // string.
            link.setTitle(intent.hasExtra("title") ? intent.getStringExtra("title") : "");
            link.setData(intent.getStringExtra("url"));
            // Extra "true" makes ActionHandler build an ACTION_VIEW intent, so the URL opens in
            // the browser instead of the in-app pages.
            link.setExtra("true");
            link.setAction("action_get_url");
            new NavigationSlide(this).performBtnClick(link);
        }
    }
}
