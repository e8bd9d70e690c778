/*
 * Draws a GPS status panel: a top row with a coloured status dot and status text, then two columns
 * split by a vertical line, with GPS and compass headings and accuracy on the left and date, clock
 * time and time to first fix on the right. Constructors build the paints, onSizeChanged sizes the
 * text and places the rows from the view's width and height, and onDraw reads the shared
 * MainActivity.state each frame. onDraw works out the grade and formats the strings before
 * drawInfoText reads them. It then invalidates itself, so the panel keeps redrawing.
 */
package com.ixranix.khaledhabbachi.gpsstatus.view.viewspeed;

import kotlin.jvm.internal.Intrinsics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import com.ixranix.khaledhabbachi.gpsstatus.MainActivity;
import com.ixranix.khaledhabbachi.gpsstatus.R;
import com.ixranix.khaledhabbachi.gpsstatus.view.MyView;

import java.util.Date;
import java.util.Locale;

public final class GpsTextViewSpeed extends MyView {
    private Paint blackPaint;
    private Paint bluePaint;
    private Paint statusPaint;
    /**
     * The inline Paint is replaced by setupPaints in every constructor.
     */
    private Paint compassTextPaint = new Paint();
    /**
     * Layout fields stay zero until the first onSizeChanged runs updateLayout.
     */
    private float marginLeft;
    private float textX;
    private float circleX;
    private float innerRadius;
    private float outerRadius;
    private float line1Y;
    private float line2Y;
    private float line3Y;
    private float line4Y;
    /**
     * Null until the first onDraw, then rewritten each frame by getGradeText.
     */
    public String textOn;
    /**
     * These three strings are formatted in onDraw just before drawInfoText reads them.
     */
    private String timeGps;
    private String bearingComp;
    private String bearingGps;

    /**
     * Translating to width/4 and 3·width/4 centres each column in its half. For a width of 1000,
     * the divider sits at x=500, left-column text centres near 250+textX and right-column text
     * near 750+marginLeft.
     */
    private final void drawInfoText(Canvas canvas) {
        // Centre alignment makes textX and marginLeft offsets from the middle of each translated
        // column. It stays set for later frames, overriding the LEFT set in setupPaints.
        getActiveTextSatPaint().setTextAlign(Paint.Align.CENTER);
        compassTextPaint.setTextAlign(Paint.Align.CENTER);
        canvas.save();
        canvas.translate(getMWidth() / 2f, 0.0F);
        canvas.drawLine(0.0F, getMarg(), 0.0F, getMHeight() - getMarg(), getRectPrincipPaint1());
        canvas.restore();
        canvas.save();
        canvas.translate(getMWidth() / 4f, 0.0F);
        canvas.drawText(this.getContext().getString(R.string.HeadingGps) + this.bearingGps, this.textX, this.line2Y, getActiveTextSatPaint());
        canvas.drawText(this.getContext().getString(R.string.HeadingComp) + this.bearingComp, this.textX, this.line3Y, getActiveTextSatPaint());
        // The cast truncates the average accuracy, so 12.8 m shows as 12.
        canvas.drawText(this.getContext().getString(R.string.Error) + ' ' + (int) MainActivity.state.getAverageAccuracy() + ' ' + this.getContext().getString(R.string.unit_metr), this.textX, this.line4Y, getActiveTextSatPaint());
        canvas.restore();
        canvas.save();
        canvas.translate(3f * getMWidth() / 4f, 0.0F);
        // Only the right column has a line1 heading, because the left column's line1 holds the
        // status row drawn in onDraw.
        canvas.drawText(this.getContext().getString(R.string.textTimeGps), this.marginLeft, this.line1Y, compassTextPaint);
        // The date comes from the device clock, not the GPS, as two-digit day and month and
        // four-digit year separated by spaces. Locale.ENGLISH keeps the digits ASCII.
        canvas.drawText(this.getContext().getString(R.string.Date) + String.format(Locale.ENGLISH,
                "%1$td %1$tm %1$tY", new Date()), this.marginLeft, this.line2Y, getActiveTextSatPaint());
        canvas.drawText(this.getContext().getString(R.string.Timegps) + this.timeGps, this.marginLeft, this.line3Y, getActiveTextSatPaint());
        // A time-to-first-fix of -1 is shown as "_".
        canvas.drawText(this.getContext().getString(R.string.TTFF) + ' ' + (MainActivity.state.getTimeToFirstFix() != -1 ? Integer.valueOf(MainActivity.state.getTimeToFirstFix()) : "_") + ' ' + this.getContext().getString(R.string.unit_second), this.marginLeft, this.line4Y, getActiveTextSatPaint());
        canvas.restore();
    }

    /**
     * Colour for the active text paint is not set here; onDraw sets it each frame.
     */
    private final void setupPaints() {
        this.blackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        blackPaint.setColor(Color.parseColor("#000000"));
        blackPaint.setStyle(Paint.Style.FILL);
        this.bluePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bluePaint.setColor(Color.parseColor("#FF0000FF"));
        bluePaint.setStyle(Paint.Style.STROKE);
        bluePaint.setStrokeWidth(getPaintWidth() * 3f);
        this.statusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        statusPaint.setColor(Color.parseColor("#FFFF0000"));
        statusPaint.setStyle(Paint.Style.FILL);
        this.compassTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        compassTextPaint.setColor(ContextCompat.getColor(getContext(), R.color.textColor));
        compassTextPaint.setStyle(Paint.Style.FILL);
        compassTextPaint.setTextAlign(Paint.Align.LEFT);
        this.setInactiveTextSatPaint(new Paint(Paint.ANTI_ALIAS_FLAG));
        getInactiveTextSatPaint().setColor(ContextCompat.getColor(this.getContext(), R.color.inactiveTextSatColor));
        getInactiveTextSatPaint().setStyle(Paint.Style.FILL);
        getInactiveTextSatPaint().setTextAlign(Paint.Align.CENTER);
        this.setActiveTextSatPaint(new Paint(Paint.ANTI_ALIAS_FLAG));
        getActiveTextSatPaint().setStyle(Paint.Style.FILL);
        getInactiveTextSatPaint().setTextAlign(Paint.Align.CENTER);
        getActiveTextSatPaint().setTextAlign(Paint.Align.LEFT);
    }

    /**
     * Example with width 1000 and height 200: active text 40, compass text 50, inactive text 30,
     * marginLeft 10, circleX 33, rows at 44, 94, 134 and 174.
     */
    private final void updateLayout() {
        getActiveTextSatPaint().setTextSize(0.04f * this.getMWidth());
        this.compassTextPaint.setTextSize(0.05f * this.getMWidth());
        this.getInactiveTextSatPaint().setTextSize(0.03f * this.getMWidth());
        this.statusPaint.setTextSize(0.04F * this.getMWidth());
        this.marginLeft = 0.01f * this.getMWidth();
        this.textX = this.marginLeft + this.getPaintWidthRp() / 2f;
        this.circleX = 0.033f * this.getMWidth();
        // Must follow the active paint's text size above, since measureText depends on it. Both
        // radii scale with the width of "W".
        this.innerRadius = this.getActiveTextSatPaint().measureText("W") / 2;
        this.outerRadius = this.getActiveTextSatPaint().measureText("W") / 1.8F;
        this.line1Y = 0.22f * this.getMHeight();
        this.line2Y = 0.47f * this.getMHeight();
        this.line3Y = 0.67f * this.getMHeight();
        this.line4Y = 0.87f * this.getMHeight();
    }

    /**
     * There is no default branch, so any other grade would keep the previous colour and text.
     */
    private final void getGradeText() {
        switch (this.getGrade()) {
            case -1:
                this.statusPaint.setColor(Color.parseColor("#FF777777"));
                this.textOn = this.getContext().getString(R.string.gpsUnusable);
                break;
            case 1:
                this.statusPaint.setColor(Color.parseColor("#FFFF0000"));
                this.textOn = this.getContext().getString(R.string.gpsDisabled);
                break;
            case 2:
                this.statusPaint.setColor(Color.parseColor("#FFFFaa00"));
                this.textOn = this.getContext().getString(R.string.gpsWaiting);
                break;
            case 3:
                this.statusPaint.setColor(Color.parseColor("#FF00FF00"));
                this.textOn = this.getContext().getString(R.string.gpsFix);
        }

    }

    public final void initPaints() {
        this.updateLayout();
    }

    public final Paint getCompassTextPaint() {
        return this.compassTextPaint;
    }

    // 1 = GPS disabled, 2 = waiting for a fix, 3 = fix with accuracy of at most 100, -1 = fix too inaccurate
    public final int getGrade() {
        // Example: running and fixed with average accuracy 150 gives -1. Not running gives 1
        // whatever the fix state.
        return !MainActivity.state.getRunning() ? 1 : (!MainActivity.state.getFixed() ? 2 : (MainActivity.state.getAverageAccuracy() <= 100 ? 3 : -1));
    }

    public final String getTextOn() {
        // Throws like an uninitialised lateinit property if read before the first onDraw.
        String text = this.textOn;
        if (text == null) {
            Intrinsics.throwUninitializedPropertyAccessException("textOn");
        }

        return text;
    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onDraw(Canvas canvas) {
        // Must run before the status text is drawn: it sets textOn and recolours statusPaint, which
        // is used for both the status dot and the status text. getGrade only returns -1, 1, 2 or
        // 3, so textOn is always set here.
        this.getGradeText();
        this.getActiveTextSatPaint().setColor(ContextCompat.getColor(this.getContext(), R.color.textColor1));
        this.compassTextPaint.setColor(ContextCompat.getColor(this.getContext(), R.color.textColor));
        // The centre is raised by outerRadius above the line1 baseline so the dot sits level with
        // the text. A filled inner dot is drawn in the grade colour inside a blue stroked ring.
        canvas.drawCircle(this.circleX, this.line1Y - this.outerRadius, this.innerRadius, this.statusPaint);
        canvas.drawCircle(this.circleX, this.line1Y - this.outerRadius, this.outerRadius, this.bluePaint);
        // Resets the LEFT alignment, because drawInfoText switched this paint to CENTER on the
        // previous frame.
        this.compassTextPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("GPS : ", this.textX + this.outerRadius + this.circleX, this.line1Y, this.compassTextPaint);
        // The status text starts right after the "GPS : " label, measured with the label's own
        // paint.
        float statusX = this.textX + this.outerRadius + this.circleX + this.compassTextPaint.measureText("GPS : ");
        canvas.drawText("" + this.textOn, statusX, this.line1Y, this.statusPaint);
      // A 24-hour clock time from the device, not from a GPS timestamp.
      timeGps=  String.format(Locale.ENGLISH, "%1$tH:%1$tM:%1$tS", new Date());
        // Rounded to whole degrees, e.g. 87.6 becomes "88°".
        bearingComp=String.format(Locale.ENGLISH, "%.0f%s",
          MainActivity.state.getCompassHeading(),"°");

        // The GPS heading is only shown while the fix is current
        this.bearingGps = MainActivity.state.getFixed() ? String.format(Locale.ENGLISH, "%.0f%s",
            MainActivity.state.getBearing(),"°") : " - ";


        drawInfoText(canvas);
        // Schedules another onDraw, so the clock and headings keep refreshing without any outside
        // trigger.
        this.invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Text sizes and row positions depend on the new size, so they are recomputed here.
        this.initPaints();
    }

    public final void setCompassTextPaint(Paint paint) {
        this.compassTextPaint = paint;
    }

    /**
     * Any value set here is overwritten by getGradeText on the next onDraw.
     */
    public final void setTextOn(String text) {
        this.textOn = text;
    }

    public GpsTextViewSpeed(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Paints must exist before onSizeChanged runs updateLayout, which dereferences statusPaint
        // and the text paints.
        this.setupPaints();
    }

    /**
     * As with the three-argument constructor, the paints are created before any layout pass.
     */
    public GpsTextViewSpeed(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setupPaints();
    }

    public GpsTextViewSpeed(Context context) {
        super(context);
        this.setupPaints();
    }
}
