// Stand-in for the device's geocoding service: a reverse lookup answers with the addresses that
// the device (Device.fix) says lie at the current fix.
package standin;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(Geocoder.class)
public class DeviceGeocoder {
    private static List<Address> addresses = Collections.emptyList();

    static void answer(List<Address> atFix) {
        addresses = atFix;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        return new ArrayList<>(addresses.subList(0, Math.min(maxResults, addresses.size())));
    }

    @Resetter
    public static void reset() {
        addresses = Collections.emptyList();
    }
}
