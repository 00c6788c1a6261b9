// Stand-in for the device on which a user starts the app (the README's start command): Robolectric
// hosts the app, the stand-in servers answer the network, and the user answers the GPS question.
// Settings: -Ddevice.gps=enable|no, -Ddevice.permission=allow|deny, -Ddevice.fix=lat,lng,
// -Ddevice.zip=<zip the geocoder gives, "none" for no address>, -Ddevice.manufacturer=<name>,
// -Dstandin.data=<folder the stand-in server serves>.
package standin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.dallalor.android.source.MainAppDelegate;
import com.dallalor.android.source.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class DeviceHost {

    @Test
    public void start() {
        String manufacturer = System.getProperty("device.manufacturer", "");
        if (!manufacturer.isEmpty()) {
            ShadowBuild.setManufacturer(manufacturer);
        }
        Device.powerOn();
        Activity screen = Device.launch(new Intent());
        say("Launched " + screen.getClass().getSimpleName());

        Dialog question = Device.dialog();
        if (question != null) {
            say("Dialog \"" + Device.dialogTitle(question) + "\"");
            boolean enable = System.getProperty("device.gps", "enable").equals("enable");
            say("User taps " + (enable ? "Enable" : "No"));
            Device.tap(enable ? "Enable" : "No");
            if (enable && Device.app().checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != 0) {
                boolean allow = System.getProperty("device.permission", "allow").equals("allow");
                say("User " + (allow ? "allows" : "denies") + " location access");
                Device.answerPermission(screen, allow);
            }
            if (Device.locating()) {
                String[] at = System.getProperty("device.fix", "39.05,-95.68").split(",");
                String zip = System.getProperty("device.zip", "66603");
                say("GPS fix at " + at[0] + "," + at[1]);
                Device.fix(Double.parseDouble(at[0]), Double.parseDouble(at[1]), zip.equals("none") ? null : zip);
            }
        }

        final Activity splash = screen;
        Device.settle(() -> splash.isFinishing() || (Device.dialog() != null && Device.dialog() != question));
        Dialog shown = Device.dialog();
        if (!splash.isFinishing() && shown != null) {
            say("Dialog \"" + Device.dialogTitle(shown) + "\": " + ((TextView) shown.findViewById(android.R.id.message)).getText());
            if (Device.dialogTitle(shown).equals("Error") && ((TextView) shown.findViewById(android.R.id.message)).getText().toString().contains("location")) {
                say("User taps Cancel");
                Device.tap("Cancel");
                Device.settle(splash::isFinishing);
            }
        }
        Activity next = Device.next();
        if (next == null) {
            say("Still on " + screen.getClass().getSimpleName());
            return;
        }
        screen = next;
        final ViewGroup header = screen.findViewById(R.id.mainactivity_header_adview);
        Device.settle(() -> header == null || header.findViewWithTag("backup_ad_image") != null
                && ((ImageView) ((ViewGroup) header.findViewWithTag("backup_ad_image")).getChildAt(0)).getDrawable() != null);
        describe(screen);
    }

    static void describe(Activity screen) {
        say("Screen: " + screen.getClass().getSimpleName());
        Toolbar toolbar = screen.findViewById(R.id.nav_toolbar);
        say(String.format("Toolbar colour: #%06X", ((ColorDrawable) toolbar.getBackground()).getColor() & 0xFFFFFF));
        ExpandableListView drawer = find(screen.findViewById(R.id.left_drawer), ExpandableListView.class);
        ExpandableListAdapter adapter = drawer.getExpandableListAdapter();
        say("Drawer:");
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            StringBuilder row = new StringBuilder("  " + title(adapter.getGroupView(g, false, null, drawer)) + (drawer.isGroupExpanded(g) ? " (open):" : ":"));
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                row.append(c == 0 ? " " : " | ").append(title(adapter.getChildView(g, c, false, null, drawer)));
            }
            say(row.toString());
        }
        LinearLayout home = screen.findViewById(R.id.home_buttons);
        if (home != null) {
            say("Home buttons:");
            for (int i = 0; i < home.getChildCount(); i++) {
                say("  [" + ((TextView) home.getChildAt(i)).getText() + "]");
            }
        }
        ViewGroup header = screen.findViewById(R.id.mainactivity_header_adview);
        if (header != null) {
            View fallback = header.findViewWithTag("backup_ad_image");
            say("Header banner: " + (fallback != null ? "fallback image" + (((ImageView) ((ViewGroup) fallback).getChildAt(0)).getDrawable() != null ? " (loaded)" : " (loading)") : "ad"));
        }
        try (Cursor location = MainAppDelegate.getDataSource().getReadableDatabase()
                .rawQuery("SELECT zip FROM locations WHERE name = ?", new String[]{"Current Location"})) {
            say("Current Location zip: " + (location.moveToFirst() ? location.getString(0) : "none"));
        }
        Dialog dialog = Device.dialog();
        if (dialog != null) {
            say("Dialog \"" + Device.dialogTitle(dialog) + "\"");
        }
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.textTitle)).getText().toString();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void say(String line) {
        System.out.println("[device] " + line);
    }
}
