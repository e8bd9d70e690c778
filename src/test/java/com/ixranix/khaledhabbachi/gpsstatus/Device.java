/*
 * Static helpers that set up Robolectric's application as a phone with location permission, GPS
 * and network providers, and optionally a compass. They launch MainActivity and feed it fixes and
 * sensor readings through the shadows of the platform managers. Tests call prepare first, then
 * launch, then fix or sense, and idle the main looper so queued work runs before they assert.
 * Views are inspected by drawing them: drawnText records text, circles and lines, screenshot
 * writes the pixels to a PNG, and tap clicks a control found by its label.
 */
package com.ixranix.khaledhabbachi.gpsstatus;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The device the app starts on in Robolectric: GPS, network location, a compass and location
 * permission; fixes are fed through the platform LocationManager.
 */
public final class Device {
    private Device() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static LocationManager locationManager() {
        return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
    }

    public static SensorManager sensorManager() {
        return (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
    }

    /** Readies the device; without a compass the sensors and the feature are left out. */
    public static void prepare(boolean compass) {
        // Fine and coarse location are both granted, so the app finds permission already in place
        // at launch.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        PackageManager pm = app().getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK, true);
        // The compass feature flag follows the argument. The two sensors are added only when it is
        // true, so prepare(false) registers no accelerometer or magnetometer.
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, compass);
        // Both providers start enabled; a test can switch one off afterwards, as the disabled-GPS
        // test does.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        if (compass) {
            shadowOf(sensorManager()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
            shadowOf(sensorManager()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        }
    }

    /** Starts MainActivity as the launcher does. */
    public static ActivityController<MainActivity> launch(Intent intent) {
        // A null intent is replaced by the launcher's MAIN/LAUNCHER intent aimed at MainActivity.
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(app(), MainActivity.class.getName());
        }
        // setup runs create, start, post-create and resume and makes the activity visible. idle
        // then drains the looper, so work posted during start-up has run when the controller is
        // returned.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    public static ActivityController<MainActivity> launch() {
        return launch(null);
    }

    /** Feeds one GPS fix; a negative speed leaves the fix without one. */
    public static Location fix(double latitude, double longitude, float speed, float accuracy) {
        // The fix always comes from the GPS provider with an altitude of 120 m, a value tests
        // assert and use when computing the declination.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(120);
        location.setAccuracy(accuracy);
        // Speed is set only when speed >= 0, so passing -1 leaves the fix without a speed.
        if (speed >= 0) location.setSpeed(speed);
        // The wall time is now, which keeps the fix inside the ten-second window that LocationTest
        // checks. Elapsed realtime follows Robolectric's clock.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // simulateLocation hands the fix to the listeners registered with the shadow
        // LocationManager; idle then runs what they queued.
        shadowOf(locationManager()).simulateLocation(location);
        idle();
        return location;
    }

    public static void idle() {
        // Runs every task already due on Robolectric's main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        // Advances the main looper clock by millis and runs the tasks that fall due along the way,
        // including delayed ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Draws the view into a PNG file. */
    public static void screenshot(View view, File file) throws IOException {
        // Width and height are raised to at least 1 because Bitmap.createBitmap rejects a zero
        // size, which is what a view that was never laid out reports.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Pixels are copied one by one. getPixel returns a packed ARGB int, the same layout
        // TYPE_INT_ARGB takes.
        BufferedImage image = new BufferedImage(bitmap.getWidth(), bitmap.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                image.setRGB(x, y, bitmap.getPixel(x, y));
            }
        }
        file.getParentFile().mkdirs();
        ImageIO.write(image, "png", file);
    }

    /** The texts a view draws, in order, with its circles and lines by colour. */
    public static List<String> drawnText(View view) {
        final List<String> texts = new ArrayList<>();
        // A Canvas subclass over a scratch bitmap records drawText, drawCircle and drawLine calls
        // in order. Each entry is the text itself, or "circle" or "line" plus the paint colour in
        // hex: opaque red gives "circle ffff0000". Other drawing reaches the bitmap unrecorded.
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }

            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                texts.add("circle " + Integer.toHexString(paint.getColor()));
            }

            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                texts.add("line " + Integer.toHexString(paint.getColor()));
            }
        };
        view.draw(canvas);
        return texts;
    }

    /** Taps the control labelled text, as a person would. */
    public static void tap(View root, String text) {
        // contentEquals compares CharSequence content, so styled text still matches. Button is a
        // TextView, so buttons are found too.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            root.performClick();
            idle();
        } else if (root instanceof ViewGroup) {
            // The walk goes depth-first over every child and does not stop at the first match, so
            // each view with that label gets clicked.
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) tap(((ViewGroup) root).getChildAt(i), text);
        }
    }

    /** One reading of a sensor of the given type. */
    public static void sense(int type, float x, float y, float z) {
        // Needs a sensor of this type added by prepare(true). The event carries the three values
        // and a fixed timestamp of 1, and it goes to every registered listener.
        Sensor sensor = sensorManager().getDefaultSensor(type);
        shadowOf(sensorManager()).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{x, y, z}).setTimestamp(1).build());
    }

    public static View content(Activity activity) {
        // The decor view is the window's root, the starting point tap needs in order to reach
        // every view on screen.
        return activity.getWindow().getDecorView();
    }
}
