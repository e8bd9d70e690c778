/*
 * Draws a compass dial that turns with the heading, then plots the satellites from
 * MainActivity.state, the sun and moon path points and a qibla line onto it. Setters and toggles
 * change fields and most of them call invalidate; onDraw reads those fields and the shared state
 * on each redraw. toggleMoon fills the path lists and toggleDirections fixes the qibla once, for
 * the time and place of the toggle, so later moves show only after toggling off and on again. The
 * paints are rebuilt when the view is built and on every size change.
 */
package com.ixranix.khaledhabbachi.gpsstatus.view.viewcompass;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.GnssStatus;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import com.ixranix.khaledhabbachi.gpsstatus.MainActivity;
import com.ixranix.khaledhabbachi.gpsstatus.R;
import com.ixranix.khaledhabbachi.gpsstatus.astro.AstroUtils;
import com.ixranix.khaledhabbachi.gpsstatus.astro.BodyPosition;
import com.ixranix.khaledhabbachi.gpsstatus.astro.CelestialTimes;
import com.ixranix.khaledhabbachi.gpsstatus.astro.SunMoonPosition;
import com.ixranix.khaledhabbachi.gpsstatus.view.MyView;
import com.ixranix.khaledhabbachi.gpsstatus.view.ViewState;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * Compass dial that turns with the heading, with the satellites in view at their azimuth and
 * elevation, the day's sun and moon paths and the direction to Mecca.
 */
public final class Compass extends MyView {
    private final PolygonPathFactory pathFactory = new PolygonPathFactory();
    private final List<BodyPosition> sunPath = new ArrayList<>();
    private final List<BodyPosition> moonPath = new ArrayList<>();
    private Paint textPaint;
    private Paint markPaint;
    private Paint errorPaint;
    private float hed;
    private float magneticField;
    /**
     * NaN means no direction is known, and onDraw then draws no qibla line.
     */
    private double qibla = Double.NaN;
    private boolean trueHeading;
    private boolean gpsHeading;
    private boolean magneticFieldError;
    /**
     * While true, each onDraw ends by asking for another redraw.
     */
    private boolean invalidate;
    private boolean showMoon;
    private boolean showDirections;
    private boolean showGps = true;
    private boolean showGlonass = true;
    private boolean showOutre = true;

    public Compass(Context context) {
        super(context);
        initPaints();
    }

    public Compass(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public Compass(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    /**
     * Builds the paints; text sizes follow the view size.
     */
    public final void initPaints() {
        // The smaller side sets the text sizes and is held at 1 or more, so sizes stay positive
        // when a side is 0; a 600 by 400 view gives 28 for labels and 16 for marks.
        float size = Math.max(1, Math.min(getMWidth(), getMHeight()));
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(ContextCompat.getColor(getContext(), R.color.textColor));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(size * 0.07f);
        markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        markPaint.setTextAlign(Paint.Align.CENTER);
        markPaint.setTextSize(size * 0.04f);
        markPaint.setStrokeWidth(getPaintWidthRp());
        errorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        errorPaint.setColor(Color.RED);
        errorPaint.setStyle(Paint.Style.STROKE);
        errorPaint.setStrokeWidth(getPaintWidthRp() * 3);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Text sizes depend on the view size, so the paints are rebuilt whenever it changes.
        initPaints();
    }

    public final void setHed(float degrees) {
        hed = degrees;
        invalidate();
    }

    public final void setTrueHeading(boolean trueHeading) {
        // This setter and setGPSHeading do not call invalidate, so the new mode shows at the next
        // redraw.
        this.trueHeading = trueHeading;
    }

    public final boolean isTrueHeading() {
        return trueHeading;
    }

    public final void setGPSHeading(boolean gpsHeading) {
        this.gpsHeading = gpsHeading;
    }

    public final boolean isGPSHeading() {
        return gpsHeading;
    }

    public final void setMagneticFieldError(boolean error) {
        magneticFieldError = error;
        invalidate();
    }

    public final void setMagneticField(float microtesla) {
        magneticField = microtesla;
        invalidate();
    }

    public final void setInvalidate(boolean invalidate) {
        // Turns continuous redrawing on or off; see the last step of onDraw.
        this.invalidate = invalidate;
    }

    public final void toggleSattGps() {
        showGps = !showGps;
        invalidate();
    }

    public final void toggleSattGlonass() {
        showGlonass = !showGlonass;
        invalidate();
    }

    public final void toggleSattOutre() {
        showOutre = !showOutre;
        invalidate();
    }

    /**
     * Shows or hides the day's hourly sun and moon paths at the current position.
     */
    public final void toggleMoon() {
        showMoon = !showMoon;
        // Both lists are cleared on every toggle, so hiding drops the points and showing computes
        // them again for the current position.
        sunPath.clear();
        moonPath.clear();
        // Paths are computed only when the latitude differs from the state's default coordinate;
        // with no position the lists stay empty and nothing is drawn.
        if (showMoon && MainActivity.state.getLatitude() != MainActivity.state.getDefaultCoord()) {
            new CelestialTimes().addSunMoonTimes(sunPath, moonPath, MainActivity.state.getLatitude(),
                    MainActivity.state.getLongitude(), MainActivity.state.getAltitude());
        }
        invalidate();
    }

    /**
     * Shows or hides the direction to Mecca from the current position.
     */
    public final void toggleDirections() {
        showDirections = !showDirections;
        // Reset first, so hiding, or showing without a position, leaves no old bearing behind.
        qibla = Double.NaN;
        if (showDirections && MainActivity.state.getLatitude() != MainActivity.state.getDefaultCoord()) {
            // The Julian day of the present moment feeds SunMoonPosition, and only its qibla
            // bearing is kept.
            double jd = AstroUtils.astro.toJulianDay(new GregorianCalendar());
            qibla = new SunMoonPosition(jd, MainActivity.state.getLatitude(), MainActivity.state.getLongitude(),
                    MainActivity.state.getAltitude(), AstroUtils.astro.deltaT(jd)).getQibla().getQibla();
        }
        invalidate();
    }

    // the heading the dial follows: the GPS course, or the sensor's, plus the declination for true
    // north
    private float heading() {
        // The GPS course wins over trueHeading when both are set.
        if (gpsHeading) return MainActivity.state.getBearing();
        return trueHeading ? hed + MainActivity.state.getMagneticField() : hed;
    }

    // a point of the sky on the dial: the centre is the zenith, the rim the horizon
    private float[] skyPoint(double azimuth, double elevation) {
        // Elevation 90 lands on the centre, 0 on the rim and 45 halfway, and negative elevations
        // are clamped to the rim. Azimuth 90 puts the point to the right of the centre before the
        // dial's rotation.
        float distance = getRadius() * (float) (90 - Math.max(0, elevation)) / 90f;
        double a = Math.toRadians(azimuth);
        return new float[]{getPX() + distance * (float) Math.sin(a), getPY() - distance * (float) Math.cos(a)};
    }

    private boolean shown(ViewState satellite) {
        if (satellite.getConstellation() == GnssStatus.CONSTELLATION_GPS) return showGps;
        if (satellite.getConstellation() == GnssStatus.CONSTELLATION_GLONASS) return showGlonass;
        // Every constellation other than GPS and GLONASS follows the third toggle.
        return showOutre;
    }

    private void drawPath(Canvas canvas, List<BodyPosition> path, int color) {
        markPaint.setColor(color);
        markPaint.setStyle(Paint.Style.FILL);
        for (BodyPosition position : path) {
            float[] p = skyPoint(position.getAzimuth(), position.getAltitude());
            // Each path point is a small dot; skyPoint pins points with negative altitude to the
            // rim.
            canvas.drawCircle(p[0], p[1], getRadius() * 0.03f, markPaint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = getRadius();
        float heading = heading();
        canvas.save();
        // The dial turns against the heading, so its north points to north.
        canvas.rotate(-heading, getPX(), getPY());
        canvas.drawCircle(getPX(), getPY(), radius, getRectPrincipPaint());
        canvas.drawCircle(getPX(), getPY(), radius * 2 / 3, getGridPaint());
        canvas.drawCircle(getPX(), getPY(), radius / 3, getGridPaint());
        canvas.save();
        // The star gets a further turn of -90 degrees inside its own save and restore, so only the
        // star is affected.
        canvas.rotate(-90, getPX(), getPY());
        canvas.drawPath(pathFactory.starPath(getPX(), getPY(), radius * 0.9f, radius * 0.08f, 4), getGridPaint());
        canvas.restore();
        String[] cardinals = {"N", "E", "S", "W"};
        for (int i = 0; i < 4; i++) {
            // Letters sit at elevation 10.8, which is 0.88 of the radius out, just inside the rim;
            // N is red.
            float[] p = skyPoint(i * 90, 90 * 0.12);
            textPaint.setColor(i == 0 ? Color.RED : ContextCompat.getColor(getContext(), R.color.textColor));
            canvas.drawText(cardinals[i], p[0], p[1] + textPaint.getTextSize() / 3, textPaint);
        }
        for (ViewState satellite : MainActivity.state.getSatellites()) {
            if (!shown(satellite)) continue;
            float[] p = skyPoint(satellite.getAzimuth(), satellite.getElevation());
            markPaint.setColor(colorForValue(satellite.getSnr()));
            // Satellites used in the fix are filled and the others are outlined. The colour
            // follows the signal-to-noise ratio, and the svid is written above the mark.
            markPaint.setStyle(satellite.isUsed() ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawCircle(p[0], p[1], radius * 0.06f, markPaint);
            markPaint.setStyle(Paint.Style.FILL);
            canvas.drawText(String.valueOf(satellite.getSvid()), p[0], p[1] - radius * 0.08f, markPaint);
        }
        if (showMoon) {
            drawPath(canvas, sunPath, Color.YELLOW);
            drawPath(canvas, moonPath, Color.LTGRAY);
        }
        // The line runs from the centre to the rim at the qibla azimuth, and a NaN from a toggle
        // without a position skips it.
        if (showDirections && !Double.isNaN(qibla)) {
            float[] p = skyPoint(qibla, 0);
            markPaint.setColor(Color.GREEN);
            canvas.drawLine(getPX(), getPY(), p[0], p[1], markPaint);
        }
        // Everything after this restore is drawn unrotated, so the error ring and the numbers stay
        // upright.
        canvas.restore();
        if (magneticFieldError) {
            canvas.drawCircle(getPX(), getPY(), radius, errorPaint);
        }
        textPaint.setColor(ContextCompat.getColor(getContext(), R.color.textColor1));
        if (isText()) {
            // The English locale keeps the number format the same whatever the device language.
            canvas.drawText(String.format(Locale.ENGLISH, "%.0f°", normalizeAngle(heading)), getPX(),
                    getPY() + textPaint.getTextSize() / 3, textPaint);
        }
        // The field strength shows only once a positive value has been set.
        if (magneticField > 0) {
            canvas.drawText(String.format(Locale.ENGLISH, "%.1f µT", magneticField), getPX(),
                    getPY() + radius / 2, textPaint);
        }
        // Asking for a redraw from inside onDraw keeps the view redrawing frame after frame while
        // the flag is set.
        if (invalidate) {
            invalidate();
        }
    }
}
