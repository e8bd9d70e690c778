/*
 * Drives MainActivity through its menu, dialogs, settings, invite link and back key under
 * Robolectric, checking which intents it starts and which dialogs it shows. Each test prepares and
 * launches the activity through Device, and most go through start(), which also dismisses the
 * dialog shown at launch. select() opens the menu dialog, clicks the entry with a given id and
 * returns the next started intent, or null when nothing was started. GpsChip takes over
 * LocationManager's extra commands for every test in the class and records them in a static list,
 * which a test clears before it checks that list.
 */
package com.ixranix.khaledhabbachi.gpsstatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ListAdapter;

import com.ixranix.khaledhabbachi.gpsstatus.settings.PrefActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** The menu, the settings, the invite link and the back key. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MenuTest.GpsChip.class)
public class MenuTest {

    /** The GPS chip behind LocationManager, recording the extra commands it is sent. */
    @Implements(LocationManager.class)
    public static class GpsChip extends ShadowLocationManager {
        /**
         * Static, so it lives across tests and keeps growing; a test must clear it before the
         * action it checks.
         */
        static final List<String> commands = new ArrayList<>();

        /**
         * Records each command as "provider command" (for example "gps force_xtra_injection") and
         * returns true, so the caller sees the command as accepted.
         */
        @Implementation
        protected boolean sendExtraCommand(String provider, String command, Bundle extras) {
            commands.add(provider + " " + command);
            return true;
        }
    }

    /**
     * Expects a dialog to be showing right after launch; getLatestAlertDialog() would return null
     * and the dismiss would throw if none were shown.
     */
    private static MainActivity start() {
        Device.prepare(true);
        MainActivity activity = Device.launch().get();
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        return activity;
    }

    /** Opens the menu with the control bound to setting and picks the item. */
    private static Intent select(MainActivity activity, int item) {
        Device.tap(Device.content(activity), "Menu");
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        // Pins the menu at ten entries, so adding or removing one fails here before any id lookup.
        assertEquals(10, items.getCount());
        for (int i = 0; i < items.getCount(); i++) {
            // Matches by item id, not position, so reordering the menu does not break the tests;
            // the click goes to position i in the dialog's list.
            if (((MenuItem) items.getItem(i)).getItemId() == item) shadowOf(menu).clickOnItem(i);
        }
        // Runs posted work first, so an intent started from a handler is already recorded when it
        // is read.
        Device.idle();
        // getNextStartedActivity() takes the intent off Robolectric's queue, so each select() sees
        // only what its own click started.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void menuItemsStartIntentsOnlyWithAFix() {
        MainActivity activity = start();
        // no fix means no share
        assertNull(select(activity, R.id.nav_share));
        // Without a fix the share item shows a message dialog instead of starting an intent.
        assertEquals("No GPS position yet.", message(ShadowAlertDialog.getLatestAlertDialog()));
        assertNull(select(activity, R.id.viewInMap));
        assertNull(select(activity, R.id.nav_share_itinerary));

        Device.fix(36.75, 3.06, -1, 5);
        Intent map = select(activity, R.id.viewInMap);
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The coordinates go into the query unchanged: 36.75 and 3.06 give "loc:36.75,3.06".
        assertEquals("http://maps.google.com/maps?q=loc:36.75,3.06", map.getDataString());
        Intent share = select(activity, R.id.nav_share);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("http://maps.google.com/maps?q=loc:36.75,3.06", share.getStringExtra(Intent.EXTRA_TEXT));
        // Only the end of the itinerary text is fixed; the destination is the fix, written as
        // "/lat,lon".
        assertTrue(select(activity, R.id.nav_share_itinerary).getStringExtra(Intent.EXTRA_TEXT).endsWith("/36.75,3.06"));
        assertTrue(select(activity, R.id.nav_share1).getStringExtra(Intent.EXTRA_TEXT).startsWith(activity.getString(R.string.app_nameInfo)));
        assertEquals(PrefActivity.class.getName(), select(activity, R.id.nav_manage).getComponent().getClassName());
    }

    @Test
    public void menuItemsOpenDialogs() {
        MainActivity activity = start();
        // the rate dialog falls back to the web page when nothing handles market links
        shadowOf(Device.app()).checkActivities(true);
        // Must equal the intent the rate dialog falls back to, or the registered ResolveInfo will
        // not match it.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName()));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(Device.app().getPackageManager()).addResolveInfoForIntent(web, browser);
        select(activity, R.id.nav_RateMe);
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rate the application", shadowOf(rate).getTitle().toString());
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
        // The started intent carries the same web page, showing the fallback was taken.
        assertEquals(web.getDataString(), shadowOf(activity).getNextStartedActivity().getDataString());

        // A-GPS: the dialog's Yes refreshes the assistance data
        Device.tap(Device.content(activity), "A-GPS");
        AlertDialog agps = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("A-GPS", shadowOf(agps).getTitle().toString());
        // Clearing just before Yes leaves in the list only the commands sent by this click.
        GpsChip.commands.clear();
        agps.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
        // Both commands go to the gps provider, XTRA data first and time second.
        assertEquals(Arrays.asList("gps force_xtra_injection", "gps force_time_injection"), GpsChip.commands);

        select(activity, R.id.nav_compass);
        assertEquals("Calibrate the compass", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        select(activity, R.id.close);
        // Close does not finish the activity at once; a dialog is left showing.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void agpsWithoutFineLocationAsksForIt() {
        MainActivity activity = start();
        // Fine location is refused before the menu is used, so the A-GPS item must ask for it
        // rather than open its dialog.
        shadowOf(Device.app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        select(activity, R.id.nav_AGPS);
        // No dialog shown so far may carry the A-GPS title; String.valueOf turns a missing title
        // into "null" instead of throwing.
        for (android.app.Dialog dialog : ShadowAlertDialog.getShownDialogs()) {
            assertFalse("A-GPS".equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle())));
        }
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // refused: the toast
        activity.onRequestPermissionsResult(101, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        // The test expects the activity to answer request code 101 with a refusal by showing this
        // toast.
        assertEquals("This app requires location permission to be granted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsApplyTheLanguageAndTheScreenFlags() {
        // The language setting changes the JVM's default Locale, so it is saved here and restored
        // in finally to keep it from leaking into later tests.
        Locale saved = Locale.getDefault();
        try {
            Device.prepare(true);
            ActivityController<MainActivity> controller = Device.launch();
            MainActivity activity = controller.get();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            // commit() writes at once, and the next line expects the change to be applied already:
            // value "6" gives French.
            prefs.edit().putString("app_language", "6").commit();
            assertEquals("fr", Locale.getDefault().getLanguage());
            // state is static on MainActivity; French is left to right.
            assertFalse(MainActivity.state.getRightToLeft());

            // Builds the settings screen from the intent the menu started, so it gets that
            // intent's extras.
            PrefActivity settings = Robolectric.buildActivity(PrefActivity.class, select(activity, R.id.nav_manage)).setup().get();

            PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
            assertEquals("Français", fragment.findPreference("app_language").getSummary().toString());
            CheckBoxPreference digits = (CheckBoxPreference) fragment.findPreference("Numbers_locale");
            // The test expects the digits option to be off while French is chosen.
            assertFalse(digits.isEnabled());

            // a language change with a known position and a network re-runs the address lookup
            Device.fix(36.75, 3.06, -1, 5);
            // Emptying the started-service list makes the check below see only a service started
            // by the language change.
            shadowOf(Device.app()).clearStartedServices();
            prefs.edit().putString("app_language", "1").commit();
            assertEquals("ar", Locale.getDefault().getLanguage());
            assertTrue(MainActivity.state.getRightToLeft());
            // Switching to Arabic turns on right-to-left and enables the digits option on the
            // settings screen that is already open.
            assertTrue(digits.isEnabled());
            assertTrue(shadowOf(Device.app()).getNextStartedService() != null);

            prefs.edit().putBoolean("KEEP_SCREEN_ON", true).commit();
            // The keep-screen-on flag is not set when the preference is written; the test expects
            // it only after a pause and resume.
            assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            controller.pause().resume();
            assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    public void inviteLinkOpensDirectionsAfterTheFirstFixOrAtOnce() {
        Device.prepare(true);
        // The link's last path segment "36.75,3.06" is the destination; setClassName sends it to
        // MainActivity directly.
        Intent invite = new Intent(Intent.ACTION_VIEW, Uri.parse("https://gpsstatus.example/36.75,3.06"))
                .setClassName(Device.app(), MainActivity.class.getName());
        ActivityController<MainActivity> controller = Device.launch(invite);
        MainActivity activity = controller.get();
        // Without a fix nothing is started yet.
        assertNull(shadowOf(activity).getNextStartedActivity());
        Device.fix(48.85, 2.35, -1, 5);
        // Once the fix arrives, the route goes from it (48.85,2.35) to the link's point
        // (36.75,3.06).
        assertEquals("https://www.google.com/maps/dir/48.85,2.35/36.75,3.06?nogmmr=1",
                shadowOf(activity).getNextStartedActivity().getDataString());
        controller.pause().stop().destroy();
        // the position saved on destroy is known at the next start
        MainActivity again = Device.launch(invite).get();
        // Only the destination is checked, since the start of the route depends on the position
        // the new instance begins with.
        assertTrue(shadowOf(again).getNextStartedActivity().getDataString().endsWith("/36.75,3.06?nogmmr=1"));
    }

    @Test
    public void backOffersRateOrExitAndYesFinishes() {
        MainActivity activity = start();
        boolean rate = false, exit = false;
        // Thirty presses: the test requires both the rate and the exit dialogs to appear among
        // them while a network is present.
        for (int i = 0; i < 30; i++) {
            activity.onBackPressed();
            String title = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
            rate |= title.equals("Rate the application");
            exit |= title.equals("Exit");
        }
        assertTrue(rate && exit);
        ConnectivityManager connectivity = (ConnectivityManager) Device.app().getSystemService(ConnectivityManager.class);
        // With no active network, each press must show Exit only.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        for (int i = 0; i < 10; i++) {
            activity.onBackPressed();
            assertEquals("Exit", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
        // Yes on the exit dialog finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
