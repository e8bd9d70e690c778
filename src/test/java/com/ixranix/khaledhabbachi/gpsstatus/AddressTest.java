/*
 * Tests the address lookup under Robolectric, with the platform Geocoder replaced by
 * GeocodingServer, which answers from a static list of places and can be made to fail. Most tests
 * start the app through the Device helpers, give it a position and run the lookup service the app
 * started. They then check the address text, country code, saved preference or drawn locality.
 * requestTypesAndAddressText also drives GeocodeAddressIntentService directly with hand-built
 * intents and a ResultReceiver. The static list and flag are reset before each test.
 */
package com.ixranix.khaledhabbachi.gpsstatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;

import com.ixranix.khaledhabbachi.gpsstatus.serviceAndInterface.GeocodeAddressIntentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The address lookup, with a geocoding server of known places behind the platform Geocoder. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AddressTest.GeocodingServer.class)
public class AddressTest {

    /** Stands in for the geocoding server: the places it knows, within 0.1 degree. */
    @Implements(Geocoder.class)
    public static class GeocodingServer {
        /**
         * Static, so the shadow instances Robolectric creates and the test code share it; server
         * resets it.
         */
        static final List<Address> places = new ArrayList<>();
        /**
         * While true, position lookups throw IOException, as an unreachable server would.
         */
        static boolean down;

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
            if (down) throw new IOException("down");
            List<Address> found = new ArrayList<>();
            for (Address place : places) {
                // Both coordinates must be strictly within 0.1 degree: a fix at 36.75, 3.06 finds
                // Algiers at 36.78, 3.06, while 10, 10 finds nothing until the Nigeria place is
                // added.
                if (Math.abs(place.getLatitude() - latitude) < 0.1 && Math.abs(place.getLongitude() - longitude) < 0.1) {
                    found.add(place);
                }
            }
            return found;
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            List<Address> found = new ArrayList<>();
            // Only an exact locality match counts; Mont Blanc has a null locality, so it is never
            // found by name.
            for (Address place : places) if (name.equals(place.getLocality())) found.add(place);
            return found;
        }
    }

    private static Address place(String country, String code, String locality, String feature, double lat, double lon) {
        Address address = new Address(Locale.ENGLISH);
        address.setCountryName(country);
        address.setCountryCode(code);
        address.setLocality(locality);
        address.setFeatureName(feature);
        address.setLatitude(lat);
        address.setLongitude(lon);
        address.setAddressLine(0, feature);
        return address;
    }

    @Before
    public void server() {
        // Reset for every test, because the static list and flag outlive a single test.
        GeocodingServer.places.clear();
        GeocodingServer.places.add(place("Algeria", "DZ", "Algiers", "Place des Martyrs", 36.78, 3.06));
        GeocodingServer.places.add(place("France", "FR", null, "Mont Blanc", 45.83, 6.86));
        GeocodingServer.down = false;
    }

    /** Runs the lookup the app last started, as Android runs the service. */
    private static Intent runLookup() {
        Intent intent = shadowOf(Device.app()).getNextStartedService();
        assertNotNull(intent);
        // Runs the service's intent handling on the test thread instead of waiting for Android to
        // do it.
        Robolectric.buildIntentService(GeocodeAddressIntentService.class, intent).handleIntent();
        Device.idle();
        return intent;
    }

    @Test
    public void lookupByPositionFillsAndSavesTheAddress() {
        Device.prepare(true);
        MainActivity activity = Device.launch().get();
        Device.fix(36.75, 3.06, -1, 5);
        Device.idleFor(10000);
        Intent lookup = runLookup();
        // The request carries the device's fix, 36.75, not the matched place's 36.78.
        assertEquals(36.75, lookup.getDoubleExtra(MainActivity.state.getLatitudeExtra(), 0), 1e-9);
        // Country, locality and feature are joined with commas.
        assertEquals("Algeria, Algiers, Place des Martyrs", MainActivity.state.getAddress());
        assertEquals("DZ", MainActivity.state.getCountryCode());
        assertTrue(MainActivity.state.getLastUpdate() > 0);
        assertEquals("Algeria, Algiers, Place des Martyrs",
                PreferenceManager.getDefaultSharedPreferences(activity).getString("address", ""));
        // the locality view shows one part per redraw, and when the address came back
        List<String> first = Device.drawnText(findLocality(activity));
        List<String> second = Device.drawnText(findLocality(activity));
        // Two redraws show the country and then the locality as the first drawn text.
        assertTrue(first.get(0).equals("Algeria") && second.get(0).equals("Algiers"));
        assertTrue(first.get(1).startsWith("Last updated "));
    }

    private static android.view.View findLocality(MainActivity activity) {
        android.view.ViewGroup root = (android.view.ViewGroup) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The locality view is the second child of the layout root inside the content view.
        return root.getChildAt(1);
    }

    @Test
    public void failedLookupIsRetriedAfter100Seconds() {
        Device.prepare(true);
        Device.launch();
        Device.fix(10, 10, -1, 5);
        Device.idleFor(10000);
        runLookup();
        // With no place within 0.1 degree, the address falls back to the coordinates at two
        // decimals.
        assertEquals("(10.00 ; 10.00), ", MainActivity.state.getAddress());
        Device.idleFor(99000);
        // After 99000 no new lookup has started; the next 1000 brings the total to 100000,
        // matching the 100 seconds of the test name, and the retry starts then.
        assertNull(shadowOf(Device.app()).getNextStartedService());
        GeocodingServer.places.add(place("Nigeria", "NG", "Kafanchan", "Market", 10, 10));
        Device.idleFor(1000);
        runLookup();
        assertEquals("Nigeria, Kafanchan, Market", MainActivity.state.getAddress());
    }

    @Test
    public void connectivityChangeAndTappingTheLocalityStartALookup() {
        Device.prepare(true);
        MainActivity activity = Device.launch().get();
        Device.fix(36.75, 3.06, -1, 5);
        // The fix alone, without idling, starts no lookup; the connectivity broadcast below does.
        assertNull(shadowOf(Device.app()).getNextStartedService());
        Device.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Device.idle();
        runLookup();
        assertEquals("DZ", MainActivity.state.getCountryCode());
        // Tapping the locality view starts another lookup, whose intent runLookup asserts is
        // there.
        findLocality(activity).performClick();
        runLookup();
    }

    @Test
    public void requestTypesAndAddressText() {
        final List<Object[]> results = new ArrayList<>();
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                results.add(new Object[]{resultCode, resultData.getString(MainActivity.state.getResultDataKey()),
                        resultData.getParcelable(MainActivity.state.getResultAddressKey())});
            }
        };
        Intent byName = new Intent().putExtra(MainActivity.state.getReceiverAction(), receiver)
                .putExtra(MainActivity.state.getFetchTypeExtra(), MainActivity.state.getFetchTypeLocation())
                .putExtra(MainActivity.state.getNameExtra(), "Algiers");
        Robolectric.buildIntentService(GeocodeAddressIntentService.class, byName).handleIntent();
        Intent unknown = new Intent().putExtra(MainActivity.state.getReceiverAction(), receiver)
                .putExtra(MainActivity.state.getFetchTypeExtra(), 7);
        Robolectric.buildIntentService(GeocodeAddressIntentService.class, unknown).handleIntent();
        GeocodingServer.down = true;
        // Copies byName, keeping its receiver, then switches to the position type while the server
        // is down.
        Intent byPosition = new Intent(byName).putExtra(MainActivity.state.getFetchTypeExtra(), MainActivity.state.getFetchTypeAddress())
                .putExtra(MainActivity.state.getLatitudeExtra(), 36.78).putExtra(MainActivity.state.getLongitudeExtra(), 3.06);
        Robolectric.buildIntentService(GeocodeAddressIntentService.class, byPosition).handleIntent();
        // Results arrive in request order: code 0 with the feature text for the name lookup, then
        // code 1 with a message for the unknown type and for the failing server.
        assertEquals(0, results.get(0)[0]);
        assertEquals("Place des Martyrs", results.get(0)[1]);
        assertEquals(1, results.get(1)[0]);
        assertEquals("Unknown Type", results.get(1)[1]);
        assertEquals(1, results.get(2)[0]);
        assertEquals("Service Not Available", results.get(2)[1]);

        // a missing part is skipped
        GeocodingServer.down = false;
        Device.prepare(true);
        Device.launch();
        // The Mont Blanc place has no locality, so the address holds only the country and the
        // feature.
        Device.fix(45.83, 6.86, -1, 5);
        Device.idleFor(10000);
        runLookup();
        assertEquals("France, Mont Blanc", MainActivity.state.getAddress());
    }
}
