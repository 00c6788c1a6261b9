/*
 * Base activity that hosts a navigation drawer with a toolbar. onCreate picks a layout from the
 * stored theme, colors the toolbar and status bar from the stored "nav_color", and wires the
 * drawer toggle. Subclasses place their content in frameLayout and call setContainer to fill the
 * drawer. setContainer depends on drawerList, which onCreate assigns, so it must run after
 * onCreate. Back closes an open drawer before leaving the activity.
 */
package com.dallalor.android.source;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import java.util.List;

public class BaseActivity extends AppCompatActivity {
    private DrawerLayout drawerLayout;

    protected FrameLayout frameLayout;

    public Toolbar toolbar;
    private LinearLayout drawerList;
    public String container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = getSharedPreferences("GDM", MODE_PRIVATE);

        // "black", "gray" and an unset theme (which defaults to "black") use the base layout; any
        // other value uses the dark layout.
        if (prefs.getString("theme", "black").equals("black") || prefs.getString("theme", "black").equals("gray")) {
            setContentView(R.layout.navigation_drawer_base_layout);
        } else {
            setContentView(R.layout.navigation_drawer_base_layout_dark);
        }

        this.frameLayout = findViewById(R.id.content_frame);

        String nav_color = this.getSharedPreferences("GDM", MODE_PRIVATE).getString("nav_color", "255,255,255");
        // Expects "R,G,B" with spaces removed, defaulting to white. Fewer than three integer parts
        // makes the parsing below throw.
        String[] nav_colors = nav_color.replace(" ", "").split(",");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // The status bar uses 80% of each channel, truncated, so 255,100,50 becomes 204,80,40.
            // This runs only on API 21 and up.
            window.setStatusBarColor(Color.rgb((int) (Integer.parseInt(nav_colors[0]) * .8), (int) (Integer.parseInt(nav_colors[1]) * .8), (int) (Integer.parseInt(nav_colors[2]) * .8)));
        }

        this.toolbar = findViewById(R.id.nav_toolbar);
        this.toolbar.setBackgroundColor(Color.rgb(Integer.parseInt(nav_colors[0]), Integer.parseInt(nav_colors[1]), Integer.parseInt(nav_colors[2])));
        this.toolbar.setLogo(R.drawable.ic_logo);

        this.toolbar.setNavigationIcon(R.drawable.ic_drawer);
        // The empty title leaves only the logo visible in the toolbar.
        this.toolbar.setTitle("");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.toolbar.setPopupTheme(android.R.style.Theme_Material_Light);
        }

        setSupportActionBar(this.toolbar);

        this.drawerLayout = findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {

            /**
             * Called when a drawer has settled in a completely open state.
             */
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }
        };

        this.drawerLayout.setDrawerListener(mDrawerToggle);
        // syncState makes the toggle's icon match the drawer's current open or closed state.
        mDrawerToggle.syncState();

        // setContainer appends its drawer view to this layout.
        this.drawerList = findViewById(R.id.left_drawer);
    }

    /**
     * A non-empty source names the container shown in the drawer. An empty source falls back to
     * the first stored container. With none stored, a network dialog is shown and nothing is
     * added. A null source throws at equals.
     */
    public void setContainer(String source){
        LinearLayout frag;

        this.container = source;

        if(!this.container.equals("")) {

            frag = new NavigationSlide(this).getView(this.container);
        } else {
            List<String> containers = MainAppDelegate.getDataSource().getAllContainers();

            if(containers.size() > 0) {
                frag = new NavigationSlide(this).getView(containers.get(0));
            } else {
                frag = null;

                // The dialog is shown only while the activity is alive, since showing it on a
                // finishing or destroyed activity can throw.
                if(!isFinishing() && !isDestroyed()) {

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                    alertDialog.setMessage("There was a problem downloading data necessary for starting the app. Please check your network connection and try again.");
                    alertDialog.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // Retry restarts from SplashScreen and closes this activity.
                            Intent intent = new Intent(BaseActivity.this, SplashScreen.class);
                            startActivity(intent);
                            finish();
                        }
                    });
                    alertDialog.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // Exit sends the user to the home screen and finishes this activity.
                            Intent startMain = new Intent(Intent.ACTION_MAIN);
                            startMain.addCategory(Intent.CATEGORY_HOME);
                            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(startMain);
                            finish();

                        }
                    });
                    alertDialog.setTitle("Network Issue");
                    alertDialog.show();

                }
            }

        }

        if(frag!=null) {
            // Each call appends another view, so calling this twice leaves two drawer views.
            this.drawerList.addView(frag);
        }
    }

    public void closeNavigation(){
        // Does nothing when the drawer is already closed.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        }
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Returns true only for these five exact codes, with a case-sensitive match. A null station
     * throws.
     */
    public static boolean checkIfNonWeatherStation(String station){
        return (station.equals("FCP") || station.equals("GHD") || station.equals("GRAYDC") || station.equals("KWCHCIK") || station.equals("AGGIE"));
    }
}
