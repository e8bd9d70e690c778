/*
 * Shows the current speed from MainActivity.state in a digital-style font, sized as large as the
 * view allows. A unit label sits in a bottom corner chosen by the text direction. The paints are
 * built in the constructors, and the text size is worked out again on each draw.
 */
package com.ixranix.khaledhabbachi.gpsstatus.view.viewspeed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import com.ixranix.khaledhabbachi.gpsstatus.MainActivity;
import com.ixranix.khaledhabbachi.gpsstatus.R;
import com.ixranix.khaledhabbachi.gpsstatus.view.MyView;

public final class GpsSpeedView extends MyView {
  private Paint speedPaint = new Paint();
  private Paint unitPaint = new Paint();

  private float textSize;

  public GpsSpeedView(Context context) {
    super(context);
    initPaints();
  }

  public GpsSpeedView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initPaints();
  }

  public GpsSpeedView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initPaints();
  }

  private void initPaints() {
    speedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    speedPaint.setStyle(Paint.Style.FILL);
    speedPaint.setTextAlign(Paint.Align.CENTER);

    unitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    unitPaint.setStyle(Paint.Style.FILL);
    unitPaint.setTextAlign(Paint.Align.CENTER);
    // The asset font is applied only to the speed digits. The unit label keeps the default
    // typeface.
    Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/digital.ttf");
    speedPaint.setTypeface(font);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    speedPaint.setColor(ContextCompat.getColor(getContext(), R.color.textColor1));
    unitPaint.setColor(ContextCompat.getColor(getContext(), R.color.textColor));

    // Starts from 90% of the smaller dimension on each frame, which replaces the value set in
    // onSizeChanged.
    textSize = Math.min(getMHeight(), getMWidth()) * 0.9f;

    speedPaint.setStyle(Paint.Style.FILL);
    String speed = String.valueOf(MainActivity.state.getShownSpeed());
    // shrink the text until it fits the view width
    while (true) {
      speedPaint.setTextSize(textSize);
      if (!(getMWidth() < speedPaint.measureText(speed))) {
        break;
      }
      textSize += -1;
      textSize += -1;
    }
    // The baseline is set below the vertical middle by 0.7 of the width of "8" to roughly centre
    // the digits.
    canvas.drawText(speed, getMWidth() / 2, getMHeight() / 2 + speedPaint.measureText("8") * 0.7f, speedPaint);
    // The unit size follows the fitted speed size, so a long speed also shrinks the label.
    unitPaint.setTextSize(textSize * 0.07f);
    String text;
    float x;
    // For right-to-left, the label is left-aligned one "8" width from the left edge. Otherwise it
    // is right-aligned one "8" width from the right edge. A speed-units value of 0 selects metric,
    // and any other value selects imperial.
    if (MainActivity.state.getRightToLeft()) {
      unitPaint.setTextAlign(Paint.Align.LEFT);
      text = MainActivity.state.getSpeedUnits() == 0 ? getContext().getString(R.string.unitMetricSpeed) :
             getContext().getString(R.string.unitImperialSpeed);
      x = unitPaint.measureText("8");
    } else {
      unitPaint.setTextAlign(Paint.Align.RIGHT);
      text = MainActivity.state.getSpeedUnits() == 0 ? getContext().getString(R.string.unitMetricSpeed) :
             getContext().getString(R.string.unitImperialSpeed);
      x = getMWidth() - unitPaint.measureText("8");
    }
    canvas.drawText(text, x, getMHeight() - unitPaint.measureText("8"), unitPaint);

    // Continuous redraw happens only when isText() is true.
    if (isText()) {
      invalidate(); // force redraw
    }
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    textSize = Math.min(getMHeight(), getMWidth()) * 0.9f;
  }

}
