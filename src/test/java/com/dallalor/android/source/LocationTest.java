/*
 * Checks what the launch does once the user enables GPS: the permission answer, the location fix
 * and its geocoded zip, and what ends up in the locations table and the "GDM" preferences.
 * enableGps powers on, launches, taps "Enable" on the GPS question and answers the permission
 * prompt. The tests then hand Device a fix and follow the splash screen to the next screen with
 * Device.next. currentLocation reads the "Current Location" row as "location_id|zip|is_current",
 * so "1|66044|true" is row 1 holding zip 66044 marked as current.
 */
package com.dallalor.android.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    @Test
    public void enablingGpsStoresTheGeocodedZipAsTheCurrentLocation() {
        Activity splash = enableGps(true);
        // With the permission allowed, the app is locating before any fix arrives.
        assertTrue(Device.locating());
        // The fix at 38.97, -95.24 geocodes to zip 66044.
        Device.fix(38.97, -95.24, "66044");
        assertTrue(Device.next(splash) instanceof MainActivity);

        assertEquals(Collections.singletonList("1|66044|true"), currentLocation());
        // Latitude, longitude and accuracy are stored as strings, and location_time as a positive
        // long.
        assertEquals("38.97", Launch.prefs().getString("location_latitude", ""));
        assertEquals("-95.24", Launch.prefs().getString("location_longitude", ""));
        assertEquals("12.0", Launch.prefs().getString("location_accuracy", ""));
        assertTrue(Launch.prefs().getLong("location_time", 0) > 0);
    }

    @Test
    public void aStoredEnableLocatesAgainOnTheNextStart() {
        Activity splash = enableGps(true);
        Device.fix(38.97, -95.24, "66044");
        assertTrue(Device.next(splash) instanceof MainActivity);

        Device.powerOn();
        Activity again = Device.launch(new Intent());
        // No question is asked on the second start, because the stored gpsEnabled makes it locate
        // straight away.
        assertNull(Device.dialog());
        assertTrue(Launch.prefs().getBoolean("gpsEnabled", false));
        assertTrue(Device.locating());
        Device.fix(39.05, -95.68, "66603");
        assertTrue(Device.next(again) instanceof MainActivity);
        // The new zip replaces the old one in row 1, so there is still a single current-location
        // row.
        assertEquals(Collections.singletonList("1|66603|true"), currentLocation());
    }

    @Test
    public void aStoredEnableWithLocationSwitchedOffAsksOnce() {
        Activity splash = enableGps(true);
        Device.fix(38.97, -95.24, "66044");
        Device.next(splash);

        Device.powerOn();
        ShadowLocationManager location = shadowOf((LocationManager) Device.app().getSystemService(Context.LOCATION_SERVICE));
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Both the GPS and the network providers are off, so location is unavailable even though
        // gpsEnabled is stored.
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Activity again = Device.launch(new Intent());
        // Exactly one dialog is showing, so the question is asked once and not stacked.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
        assertEquals("Enable GPS?", Device.dialogTitle(Device.dialog()));
        Device.tap("No");
        assertTrue(Device.next(again) instanceof MainActivity);
    }

    @Test
    public void aZipFoundAfterAnAddressWithoutOneRaisesNoError() {
        Activity splash = enableGps(true);
        // The first address has no zip and the second has 66044; the second one's zip is used and
        // no error dialog appears.
        Device.fixWithAddresses(38.97, -95.24, Arrays.asList(Device.address(38.97, -95.24, null), Device.address(38.97, -95.24, "66044")));
        assertNull(Device.dialog());
        assertTrue(Device.next(splash) instanceof MainActivity);
        assertEquals(Collections.singletonList("1|66044|true"), currentLocation());
    }

    @Test
    public void onAmazonDevicesTheZipComesFromTheWeatherServer() {
        // With this manufacturer the zip does not come from geocoding: the fix's 99999 is not
        // stored, and the server's 66502 is stored instead.
        ShadowBuild.setManufacturer("Amazon");
        Activity splash = enableGps(true);
        Device.fix(39.18, -96.57, "99999");
        assertTrue(Device.next(splash) instanceof MainActivity);
        // The stand-in weather server answers with the nearest row of its zip table.
        assertEquals(Collections.singletonList("1|66502|true"), currentLocation());
        // On that path the latitude is left unset.
        assertEquals("", Launch.prefs().getString("location_latitude", ""));
    }

    @Test
    public void aFixWithNoAddressShowsTheLocationErrorAndCancelStillReachesHome() {
        Activity splash = enableGps(true);
        // A fix whose address has no zip brings up the location Error dialog.
        Device.fix(38.97, -95.24, null);
        assertTrue(Device.dialog().isShowing());
        assertEquals("Error", Device.dialogTitle(Device.dialog()));
        Device.tap("Cancel");
        // Cancel stores gpsEnabled as false; the default of true passed here is what makes this
        // assertion mean something.
        assertFalse(Launch.prefs().getBoolean("gpsEnabled", true));
        assertTrue(Device.next(splash) instanceof MainActivity);
        // No current-location row is written.
        assertTrue(currentLocation().isEmpty());
    }

    @Test
    public void aLongitudeOfZeroStoresNoCoordinatesAndShowsTheLocationError() {
        Activity splash = enableGps(true);
        // A longitude of 0.0 leads to the error even though a zip is given, and no coordinate is
        // stored.
        Device.fix(5.0, 0.0, "00000");
        assertEquals("Error", Device.dialogTitle(Device.dialog()));
        assertEquals("", Launch.prefs().getString("location_longitude", ""));
        Device.tap("Cancel");
        assertTrue(Device.next(splash) instanceof MainActivity);
    }

    @Test
    public void aDeniedPermissionLetsTheLaunchGoOn() {
        Activity splash = enableGps(false);
        // With the permission denied, locating never starts and gpsEnabled is stored as false, yet
        // the launch continues.
        assertFalse(Device.locating());
        assertFalse(Launch.prefs().getBoolean("gpsEnabled", true));
        assertTrue(Device.next(splash) instanceof MainActivity);
    }

    private static Activity enableGps(boolean allow) {
        Device.powerOn();
        Activity splash = Device.launch(new Intent());
        assertEquals("Enable GPS?", Device.dialogTitle(Device.dialog()));
        Device.tap("Enable");
        // The question was asked once, so none is left on screen.
        assertNull(Device.dialog());
        // Every dialog Robolectric has shown is checked here, not only the one Device returns, so
        // a second question would also be caught.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        // The permission is answered on the splash activity that asked for it.
        Device.answerPermission(splash, allow);
        return splash;
    }

    private static List<String> currentLocation() {
        // The query filters on the name "Current Location", so only the current-location row is
        // returned.
        return Launch.rows("SELECT location_id, zip, is_current FROM locations WHERE name = ?", "Current Location");
    }
}
