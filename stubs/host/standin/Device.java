// Stand-in for the phone and its user: Robolectric hosts the app; this class does the device's
// part (starting the launcher activity, running the main looper, starting the activities the app
// asks for, delivering location fixes) and the user's taps. Every class of the app is main code.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.Button;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

public final class Device {
    private static final List<ActivityController<? extends Activity>> running = new ArrayList<>();

    private Device() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The app's screens closed, the stand-in servers up on the default data folder, the network
     * permission granted and both location providers switched on.
     */
    public static void powerOn() {
        for (ActivityController<? extends Activity> controller : running) {
            if (controller.get().getApplication() == app() && !controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        running.clear();
        PublisherAdRequest.setFillForTesting(false);
        StationServer.start();
        StationServer.serveFrom(Paths.get(System.getProperty("standin.data", "stubs/station-data")));
        shadowOf(app()).grantPermissions(Manifest.permission.INTERNET);
        ShadowLocationManager location = shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE));
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /**
     * Taps the app's icon: starts the manifest's launcher activity, with the given extras and data.
     */
    public static Activity launch(Intent extras) {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        launch.putExtras(extras);
        launch.setData(extras.getData());
        return start(launch);
    }

    private static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            running.add(controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the main looper, letting background work post back, until the condition holds or ten
     * seconds have passed; returns whether it holds.
     */
    public static boolean settle(BooleanSupplier until) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (until.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /**
     * The dialog on screen, or null.
     */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    public static String dialogTitle(Dialog dialog) {
        boolean appCompat = dialog instanceof androidx.appcompat.app.AlertDialog;
        android.widget.TextView title = dialog.findViewById(appCompat ? androidx.appcompat.R.id.alertTitle
                : android.content.res.Resources.getSystem().getIdentifier("alertTitle", "id", "android"));
        return title == null ? "" : title.getText().toString();
    }

    /**
     * Taps the button of the dialog on screen whose text is given.
     */
    public static void tap(String buttonText) {
        Dialog dialog = dialog();
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            Button button = dialog instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)
                    : dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which) : null;
            if (button != null && buttonText.contentEquals(button.getText())) {
                button.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new IllegalStateException("no button \"" + buttonText + "\" on screen");
    }

    /**
     * Answers the activity's last permission request, as the user does in the system's dialog.
     */
    public static void answerPermission(Activity activity, boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            if (allow) {
                shadowOf(app()).grantPermissions(request.requestedPermissions[i]);
            }
            results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Whether the app has asked for location updates.
     */
    public static boolean locating() {
        return !shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty();
    }

    /**
     * A GPS fix at the given point; the geocoder answers with an address carrying the given zip
     * (none when zip is null).
     */
    public static void fix(double lat, double lng, String zip) {
        List<Address> addresses = Collections.emptyList();
        if (zip != null) {
            addresses = Collections.singletonList(address(lat, lng, zip));
        }
        fixWithAddresses(lat, lng, addresses);
    }

    /**
     * A GPS fix at the given point; the geocoder answers with the given addresses, in order.
     */
    public static void fixWithAddresses(double lat, double lng, List<Address> addresses) {
        DeviceGeocoder.answer(addresses);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(12f);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Address address(double lat, double lng, String zip) {
        Address address = new Address(Locale.US);
        address.setLatitude(lat);
        address.setLongitude(lng);
        address.setPostalCode(zip);
        return address;
    }

    /**
     * Does what the system does with the activity the app started last: starts it when it is one
     * of the app's own (returning it), and ends the activities that finished. Returns null when
     * the app started nothing of its own. With an activity given, first runs the looper until
     * that activity finishes.
     */
    public static Activity next(Activity from) {
        settle(from::isFinishing);
        return next();
    }

    public static Activity next() {
        Intent intent = shadowOf(app()).peekNextStartedActivity();
        Activity started = null;
        if (intent != null && intent.getComponent() != null && intent.getComponent().getPackageName().equals(app().getPackageName())) {
            shadowOf(app()).getNextStartedActivity();
            started = start(intent);
        }
        for (ActivityController<? extends Activity> controller : new ArrayList<>(running)) {
            if (controller.get().isFinishing()) {
                controller.pause().stop().destroy();
                running.remove(controller);
            }
        }
        return started;
    }
}
