/*
 * Draws a GPS status panel from the shared MainActivity.state: a coloured indicator with a status
 * label on the top row, then two columns split by a vertical line. The left column shows
 * satellites, declination and error, and the right column shows location, latitude, longitude and
 * altitude. The constructors create the paints through setupPaints, and onSizeChanged sizes them
 * through initPaints and updateSizes. onDraw reads the state again on every frame and calls
 * invalidate, so the panel keeps redrawing with fresh values.
 */
package com.ixranix.khaledhabbachi.gpsstatus.view.viewgpsstat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import com.ixranix.khaledhabbachi.gpsstatus.MainActivity;
import com.ixranix.khaledhabbachi.gpsstatus.R;
import com.ixranix.khaledhabbachi.gpsstatus.view.MyView;

import java.util.Locale;

/**
 * View to render GPS status.
 */
public final class GpsTextViewGps extends MyView {
  private Paint compassTextPaint = new Paint();
  private Paint blackPaint;
  private Paint strokePaint;
  private Paint statusPaint;

  // View dimension sizes
  private float locationX;
  /**
   * Left offset for the text. Derived from locationX plus half of getPaintWidthRp() in
   * updateSizes.
   */
  private float textX;
  private float circleX;

  /**
   * Radius of the filled indicator, half the width of "W". innerRadius is that width divided by
   * 1.8, so the stroked ring drawn with innerRadius is larger and surrounds the fill.
   */
  private float circleRadius;
  private float innerRadius;
  /**
   * Text baselines set in updateSizes as fractions of the view height.
   */
  private float row1Y;
  private float row2Y;
  private float row3Y;
  private float row4Y;

  /**
   * Text printed on the view
   */
  public String text;

  public GpsTextViewGps(Context context) {
    super(context);
    setupPaints();
  }

  public GpsTextViewGps(Context context, AttributeSet attrs) {
    super(context, attrs);
    setupPaints();
  }

  public GpsTextViewGps(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setupPaints();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // Runs first because it sets statusPaint's colour and the text field that the indicator and
    // status label below draw with.
    getGradeText();
    // Both text colours are read from resources on every frame instead of being kept from
    // setupPaints.
    getActiveTextSatPaint().setColor( ContextCompat.getColor(getContext(), R.color.textColor1));
    compassTextPaint.setColor(ContextCompat.getColor(getContext(), R.color.textColor));
    // status indicator: filled circle with a stroked ring
    canvas.drawCircle(circleX, row1Y - innerRadius, circleRadius,
            statusPaint);
    // The circle's centre is raised by innerRadius so the ring sits beside the row1Y text baseline
    // rather than on it.
    canvas.drawCircle(circleX, row1Y - innerRadius, innerRadius,
            strokePaint);
    compassTextPaint.setTextAlign(Paint.Align.LEFT);
    canvas.drawText("GPS : ", textX + innerRadius + circleX, row1Y, compassTextPaint);
    // The value is placed right after the measured width of "GPS : " and drawn with statusPaint,
    // so it takes the grade colour. text is never null here because getGradeText covers every
    // value getGrade returns.
    canvas.drawText("" + text, textX + innerRadius + circleX
            + compassTextPaint.measureText("GPS : "), row1Y, statusPaint);

    drawInfo(canvas);
    // Schedules another draw straight away, so the values from the state refresh continuously.
    invalidate();
  }

  private void drawInfo(Canvas canvas) {
    // Left-aligned in setupPaints, but centred here, so the columns below centre on their
    // translated origin plus the x offset.
    getActiveTextSatPaint().setTextAlign(Paint.Align.CENTER);
    compassTextPaint.setTextAlign(Paint.Align.CENTER);
    canvas.save();
    canvas.translate(getMWidth() * 1 / 2, 0);
    // Vertical divider at half the width, inset by getMarg() at the top and bottom.
    canvas.drawLine(0, 0 + getMarg(), 0,
                    getMHeight() - getMarg(), getRectPrincipPaint1());
    canvas.restore();

    canvas.save();
    // The left column is centred around a quarter of the width.
    canvas.translate(getMWidth() * 1 / 4, 0);
    canvas.drawText(getContext().getString(R.string.Satellites) + MainActivity.state.getSatellitesUsed() + "/"
                            + MainActivity.state.getSatellitesInView(), textX, row2Y,
                    getActiveTextSatPaint());
    // Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale is.
    // The declination is a Float, as "%.2f" needs.
    String declination = String.format(Locale.ENGLISH, "%.2f°",
        MainActivity.state.getMagneticField());

    canvas.drawText(getContext().getString(R.string.Declination)
                            + declination, textX, row3Y,
                    getActiveTextSatPaint());
    // The average accuracy is cut to an int, so 12.8 is shown as 12.
    canvas.drawText(getContext().getString(R.string.Error) + " "
                            + (int) MainActivity.state.getAverageAccuracy() + " " + getContext()
                    .getString(R.string.unit_metr), textX, row4Y,
                    getActiveTextSatPaint());
    canvas.restore();

    canvas.save();
    // The right column is centred around three quarters of the width.
    canvas.translate(getMWidth() * 3 / 4, 0);

    canvas.drawText(getContext().getString(R.string.Location), locationX,
        row1Y, compassTextPaint);
    canvas.drawText(getContext().getString(R.string.Latitude)
            + formatLatitude(MainActivity.state.getLatitude()), locationX, row2Y,
        getActiveTextSatPaint());
    canvas.drawText(getContext().getString(R.string.Longitude)
            + formatLongitude(MainActivity.state.getLongitude()), locationX, row3Y,
        getActiveTextSatPaint());
    // The altitude is cut to an int in the same way as the error.
    canvas.drawText(
            getContext().getString(R.string.Altitude)
                    + " " + (int) MainActivity.state.getAltitude() + " " + getContext()
                    .getString(R.string.unit_metr), locationX, row4Y,
        getActiveTextSatPaint());
    canvas.restore();
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    initPaints();
  }

  /**
   * Creates the paints and their colours and styles, but sets no text sizes. Those depend on the
   * view size, so updateSizes sets them once onSizeChanged runs.
   */
  private void setupPaints() {
    blackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    blackPaint.setColor(Color.parseColor("#000000"));
    blackPaint.setStyle(Paint.Style.FILL);

    strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    strokePaint.setColor(Color.parseColor("#FF0000FF"));
    strokePaint.setStyle(Paint.Style.STROKE);
    // The stroke width scales with getPaintWidth().
    strokePaint.setStrokeWidth(getPaintWidth() * 3);

    statusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    statusPaint.setColor(Color.parseColor("#FFFF0000"));
    statusPaint.setStyle(Paint.Style.FILL);

    compassTextPaint = new Paint(
            Paint.ANTI_ALIAS_FLAG);
    compassTextPaint.setColor(ContextCompat.getColor(getContext(), R.color.textColor));
    compassTextPaint.setStyle(Paint.Style.FILL);

    compassTextPaint.setTextAlign(Paint.Align.LEFT);

    setInactiveTextSatPaint(new Paint(Paint.ANTI_ALIAS_FLAG));
    getInactiveTextSatPaint().setColor(ContextCompat.getColor(getContext(), R.color.inactiveTextSatColor));
    getInactiveTextSatPaint().setStyle(Paint.Style.FILL);
    getInactiveTextSatPaint().setTextAlign(Paint.Align.CENTER);

    setActiveTextSatPaint(new Paint(
            Paint.ANTI_ALIAS_FLAG));
    getActiveTextSatPaint().setStyle(Paint.Style.FILL);
    getInactiveTextSatPaint().setTextAlign(Paint.Align.CENTER);
    // Left alignment here is replaced by CENTER at the start of every drawInfo.
    getActiveTextSatPaint().setTextAlign(Paint.Align.LEFT);
  }

  /**
   * Derives text sizes and positions from the view size. For a 400×200 view, the active size is
   * 16, the compass size 20, locationX 4 and circleX 13.2, and the rows fall at 44, 94, 134 and
   * 174.
   */
  private void updateSizes() {
    getActiveTextSatPaint().setTextSize(getMWidth() * 0.04f);
    compassTextPaint.setTextSize(getMWidth() * 0.05f);
    getInactiveTextSatPaint().setTextSize(getMWidth() * 0.03f);
            // GPS
    statusPaint.setTextSize(getMWidth() * 0.04f);

    locationX = getMWidth() * 0.01f;
    textX = locationX + getPaintWidthRp() / 2;
    circleX = getMWidth() * 0.033f;
    // Must follow the setTextSize call on the active paint, because both radii measure "W" with
    // that paint.
    circleRadius = getActiveTextSatPaint().measureText("W") / 2;
    innerRadius = getActiveTextSatPaint().measureText("W") / 1.8f;
    row1Y = getMHeight() * 0.22f;
    row2Y = getMHeight() * 0.47f;
    row3Y = getMHeight() * 0.67f;
    row4Y = getMHeight() * 0.87f;
  }

  /**
   * Entry point from onSizeChanged for recomputing the sizes.
   */
  public final void initPaints() {
    updateSizes();
  }

  public final Paint getCompassTextPaint() {
    return compassTextPaint;
  }

  public final void setCompassTextPaint(Paint paint) {
    compassTextPaint = paint;
  }

  public final String getTextOn() {
    return text;
  }

  public final void setTextOn(String textOn) {
    text = textOn;
  }

  /**
   * Sets both the indicator colour and the status string from the grade. onDraw depends on this to
   * set up statusPaint and text before drawing.
   */
  private void getGradeText() {
    int grade = getGrade();
    switch (grade) {
      case -1:
        statusPaint.setColor(Color.parseColor("#FF777777"));
        text = getContext().getString(R.string.gpsUnusable);
        break;
      case 1:
        statusPaint.setColor(Color.parseColor("#FFFF0000"));
        text = getContext().getString(R.string.gpsDisabled);
        break;
      case 2:
        statusPaint.setColor(Color.parseColor("#FFFFaa00"));
        text = getContext().getString(R.string.gpsWaiting);
        break;
      case 3:
        statusPaint.setColor(Color.parseColor("#FF00FF00"));
        text = getContext().getString(R.string.gpsFix);
    }
  }

  // 1: disabled, 2: waiting, 3: fix with error <= 100, -1: unusable
  public final int getGrade() {
    // An accuracy of exactly 100 gives grade 3, while 100.5 gives -1. The accuracy is only checked
    // once the state is running and fixed.
    if (!MainActivity.state.getRunning())
      return 1;
    else
      return !MainActivity.state.getFixed()?2:(MainActivity.state.getAverageAccuracy() <= 100)?3:-1;
  }


}
