/*
 * Draws signal bars for the satellites in the shared MainActivity.state list, coloured by
 * colorForValue and painted with the active or inactive paint depending on isUsed. onDraw sets
 * label sizes from screen density and, when isText() is false, draws a centred satellite bitmap.
 * It then calls super.onDraw, drawSatellites and finally a horizontal baseline. In text mode
 * onDraw invalidates itself so the chart is redrawn every frame. Size-dependent values are set in
 * the constructors and refreshed in onSizeChanged.
 */
package com.ixranix.khaledhabbachi.gpsstatus.view.viewgpsstat;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import com.ixranix.khaledhabbachi.gpsstatus.MainActivity;
import com.ixranix.khaledhabbachi.gpsstatus.R;
import com.ixranix.khaledhabbachi.gpsstatus.view.MyView;
import com.ixranix.khaledhabbachi.gpsstatus.view.ViewState;

/**
 * Draws a bar chart of satellites, one bar per entry whose signal is positive, with bar height
 * scaled to that value.
 */
public final class GpsStatusView extends MyView {
    /**
     * Density times 0.2, in pixels.
     */
    private float strokeWidth;
    /**
     * Whole-number display density, never below 1, used to scale the stroke width.
     */
    private int densityPx;
    private Paint backgroundPaint;
    private Paint strokePaint;
    private Paint compassTextPaint;
    private int viewWidth;
    private float density;
    /**
     * Horizontal inset; both the column pitch and the bar margin are derived from it.
     */
    private float barStartX;

    public GpsStatusView(Context context) {
        super (context);
        compassTextPaint=new Paint();
        viewWidth=getMWidth();
        setupPaints(context);
    }

    public GpsStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        compassTextPaint=new Paint();
        viewWidth=getMWidth();
        setupPaints(context);
    }

    public GpsStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        compassTextPaint=new Paint();
        viewWidth=getMWidth();
        setupPaints(context);
    }


    private final void setupPaints(Context context)
    {
        // The same formula is recomputed in onSizeChanged, so the value follows the view's current
        // size.
        barStartX = getMWidth () /40+ getMarg() + (float) getPaintWidthRp ();

        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        this.density = metrics.density;
        this.strokeWidth = this.density * 0.2f;
        // Example: density 2.75 gives 2, and 0.75 gives 1, so the stroke is never zero width.
        this.densityPx = Math.max(1, (int)this.density);
        this.backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(ContextCompat.getColor(this.getContext(), R.color.colorBackground));
        backgroundPaint.setStyle(Style.FILL);
        this.strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setColor(Color.parseColor("#FFFF9800"));
        strokePaint.setStyle(Style.STROKE);
        // Example: 12 px at density 2.
        strokePaint.setStrokeWidth(this.densityPx * 6);
        compassTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        compassTextPaint.setColor(ContextCompat.getColor(this.getContext(), R.color.textColor1));
        compassTextPaint.setStyle(Style.FILL);
        compassTextPaint.setTextSize((float)this.getMWidth() * 0.03F);
        compassTextPaint.setTextAlign(Align.CENTER);

        // This later call wins, so the paint ends up left-aligned. onSizeChanged replaces the text
        // size with 5% of the longer side.
        compassTextPaint.setTextAlign(Align.LEFT);
    }

    // Draws one bar per satellite with a positive value, labelled below and above.
    private final void drawSatellites(Canvas canvas) {
        // Moves the origin to the left margin and to a baseline five "Y" widths above the bottom.
        // Bars are then drawn upward using negative y.
        canvas.translate((float) getMarg()*3
                , (float) getMHeight()
                - getActiveTextSatPaint ().measureText("Y")*5);

        // First pass counts the satellites with a positive SNR, so the column width can be sized
        // to them.
        int columns = 0;
        for (ViewState viewState:MainActivity.state.getSatellites())
        {
            if(viewState.getSnr() > 0)
            {
                columns++;
            }
        }
        // At least 11 columns; more only on screens denser than 120 dpi
        if (columns < 11 ||getMetrics().densityDpi<=120)
            columns=11;
        // Index of the next bar to draw; it advances only when a bar is drawn.
        int column = 0;
        for (ViewState viewState:MainActivity.state.getSatellites()) {
            if ( viewState.getSnr() > 0) {

                // Satellites past the last column are skipped, so no bar is drawn beyond it.
                if (column < columns) {
                    // Example: width 1000 and barStartX 40 give (1000 - 80) / 11 ≈ 83.6 px per
                    // column, and a bar 85% of that, ≈ 71.1 px wide.
                    float pitch =
                            (getMWidth() - barStartX *2) / columns;

                    float widthSat = pitch *0.85F;
                    float marginXSat = barStartX * 0.7F;
                    float barDistance = pitch * column;
                    getActiveTextSatPaint ().setColor(colorForValue(viewState.getSnr()));
                    // The cast applies before the division, so odd SNRs round down and an SNR of 1
                    // draws a zero-height bar. Example: height 1000 and a "Y" 20 px wide give
                    // (-1070) / 60 ≈ -17.8 per step. SNR 35 gives 17 steps, ≈ -303.
                    float barTop = (-(float) getMHeight () -
                            getActiveTextSatPaint().measureText("Y")*3.5f)/60
                            *((int)viewState.getSnr()/2);

                    // The bar runs from barTop (negative) down to the baseline at y = 0.
                    RectF rectF = new RectF(
                            marginXSat + barDistance
                            , barTop
                            , marginXSat + widthSat + barDistance
                            , 0);

                    // Corner radius is 1% of the view width.
                    canvas.drawRoundRect(
                            rectF
                            , (float) getMWidth() * 0.01f
                            , (float) getMWidth() * 0.01f
                            , viewState.isUsed() ?
                                    getActiveTextSatPaint ()
                                    : getInactiveTextSatPaint ());

                    // Alternate the label rows so neighbouring labels do not overlap
                    if(column % 2 ==0)
                    {
                        // Even columns put the ID label two "Y" widths below the baseline; odd
                        // columns put it 3.5 widths below.
                        canvas.drawText("" + viewState.getSvid()
                                , marginXSat + barDistance + widthSat / 2
                                , getActiveTextSatPaint ().measureText("Y") * 2
                                , (viewState.isUsed ()
                                        ? getActiveTextSatPaint ()
                                        :getInactiveTextSatPaint()));
                    }else{
                    canvas.drawText("" + viewState.getSvid()
                            , marginXSat + barDistance + widthSat /2
                            , getActiveTextSatPaint ().measureText("Y") * 3.5f
                            , (viewState.isUsed ()
                                    ? getActiveTextSatPaint ()
                                    :getInactiveTextSatPaint()));}

                    // The SNR value is printed one "Y" width above the bar top.
                    canvas.drawText("" + viewState.getSnr()
                            , marginXSat + barDistance + widthSat /2
                            , barTop - getActiveTextSatPaint().measureText("Y")
                            , (viewState.isUsed () ? getActiveTextSatPaint () :
                            getInactiveTextSatPaint ()));

                    column++;
                }
            }
        }
        // Pairs with the save made in onDraw just before this call, undoing the translate above.
        canvas.restore();
    }

    public final Paint getCompassTextPaint() {
        return this.compassTextPaint;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The colour is reapplied on every draw, including for a paint supplied through
        // setCompassTextPaint.
        compassTextPaint.setColor(ContextCompat.getColor(this.getContext(), R.color.textColor1));
        getActiveTextSatPaint ().setTextAlign(Paint.Align.CENTER);
        getInactiveTextSatPaint ().setTextAlign(Paint.Align.CENTER);
        float f = 0;
        // Example: a 1000 px wide view gets 40 px labels at 120 dpi or below, and 25 px otherwise.
        f = (float)this.getMetrics().densityDpi <= 120.0F ? (float)this.getMWidth() * 0.04F : (float)this.getMWidth() * 0.025F;
        getInactiveTextSatPaint().setTextSize(f);
        getActiveTextSatPaint ().setTextSize(f);
        if (!isText()) {
            // The bitmap is decoded and scaled to 85% of the shorter side on each draw, then
            // centred on getPX and getPY. An angle of 0 means it is only resized.
            Bitmap bmp = BitmapFactory.decodeResource(this.getResources()
                    , R.drawable.satellite_y);
            int newSize = (int)((float) Math.min(this.getMWidth(), this.getMHeight()) * 0.85F);
            Bitmap scaled = this.rotateBitmap(bmp, newSize, newSize, 0.0F);
            canvas.drawBitmap(scaled, this.getPX() - (float)scaled.getWidth() / 2.0F, this
                            .getPY() - (float)scaled.getHeight() / 2.0F
                    , this.strokePaint);
        }

        super.onDraw(canvas);
        canvas.save();
        this.drawSatellites(canvas);
        canvas.save();
        // The origin is centred horizontally on the bar baseline, so the line spans from -getPX +
        // 3 * margin to getPX - 3 * margin.
        canvas.translate(this.getPX(), (float)this.getMHeight()
                - getActiveTextSatPaint ().measureText("Y")*5);
        if (isText()) {
            f = -this.getPX() + (float) getMarg() * 3;
            float endX = this.getPX() - (float) getMarg() * 3;
            canvas.drawLine(f, 0.0F, endX, 0.0F, this.strokePaint);
        }
        canvas.restore();

        if (isText()) {
            this.invalidate();
        }

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = getMWidth();
        // Same inset formula as setupPaints, recomputed for the new size.
        barStartX = getMWidth () /40+ getMarg() + (float) getPaintWidthRp ();

        // Example: a 1080x1920 view gets a 96 px text size.
        compassTextPaint.setTextSize((float) Math.max (getMWidth (), getMHeight ()) * 0.05F);
    }

    public final void setCompassTextPaint(Paint compassTextPaint) {
        this.compassTextPaint = compassTextPaint;
    }
}
