/*
 * Provides a base custom View that subclasses draw on. Construction runs init, which builds the
 * shared Paint set from display density, records a right-to-left flag in MainActivity.state, and
 * fixes marg and rx. Later, onSizeChanged sets the center and radius. Subclasses read these values
 * through the protected getters and use the helpers to map a value to a color band, wrap angles,
 * format coordinates as degrees-minutes-seconds with a hemisphere, and rotate a bitmap. Center and
 * radius stay zero until the first size change.
 */
package com.ixranix.khaledhabbachi.gpsstatus.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.ixranix.khaledhabbachi.gpsstatus.MainActivity;
import com.ixranix.khaledhabbachi.gpsstatus.R;

import java.util.Locale;

public class MyView extends View {

    protected Paint inactiveTextSatPaint;
    protected Paint activeTextSatPaint;
    protected Paint gridPaint;
    protected Paint rectPrincipPaint;
    protected Paint rectPrincipPaint1;
    protected Paint moonPaint;
    protected Paint moonPaintB;
    protected Paint moonPaintD;
    protected DisplayMetrics metrics;
    private int mWidth;
    private int mHeight;
    private int pX;
    private int pY;
    private float radius;
    private int marg;
    private float rx;
    private int paintWidth;
    private int paintWidthRp;
    private float density;
    private boolean isText;
    private boolean mOnclick;

    public MyView(Context context) {
        super(context);
        init();
    }

    public MyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Sets the main outline paint's color from the textColor resource on every draw, replacing the
     * white set in init. Subclasses that override onDraw without calling super, such as
     * ViewMoonPhase, skip this step.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        rectPrincipPaint.setColor(ContextCompat.getColor(getContext(), R.color.textColor));

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Example: 1080 by 1920 with marg 6 gives pX 540, pY 960 and radius min(534, 954) * 0.9 =
        // 480.6. The halves are integer divisions done before the subtraction, so an odd width of
        // 1081 also gives pX 540.
        mWidth = w;
        mHeight = h;
        pX = w / 2;
        pY = h / 2;
        // leave the margin on each side and keep 90% of the remaining half size
        radius = Math.min(mWidth / 2 - marg, mHeight / 2 - marg) * 0.9F;
    }


    private void init() {
        // Only the language code prefix is checked, so Arabic and Persian locales set the flag.
        // Every constructed view writes it into the shared MainActivity.state.
        boolean rightToLeft = ("" + Locale.getDefault().getLanguage()).startsWith("ar")
                || ("" + Locale.getDefault().getLanguage()).startsWith("fa");
        MainActivity.state.setRightToLeft(rightToLeft);


        metrics = getContext().getResources().getDisplayMetrics();
        density = metrics.density;
        // The cast truncates density, so 2.625 gives 2 and 0.75 gives 0, which max raises to 1.
        // The doubled width is used for the strokes and for the margin.
        paintWidth = Math.max(1, (int) density);
        paintWidthRp = paintWidth * 2;

        gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gridPaint.setColor(Color.parseColor("#FFFF9800"));
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(paintWidthRp);

        rectPrincipPaint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        rectPrincipPaint1.setColor(Color.parseColor("#33cafe"));
        rectPrincipPaint1.setStyle(Paint.Style.STROKE);
        rectPrincipPaint1.setStrokeWidth(paintWidthRp);

        rectPrincipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rectPrincipPaint.setColor(Color.parseColor("#ffffff"));
        rectPrincipPaint.setStyle(Paint.Style.STROKE);
        rectPrincipPaint.setStrokeWidth(paintWidthRp);

        moonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        moonPaint.setColor(Color.WHITE);
        moonPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        moonPaintB = new Paint(Paint.ANTI_ALIAS_FLAG);
        moonPaintB.setColor(Color.BLACK);
        moonPaintB.setStyle(Paint.Style.FILL_AND_STROKE);

        moonPaintD = new Paint(Paint.ANTI_ALIAS_FLAG);
        moonPaintD.setColor(Color.WHITE);
        moonPaintD.setStyle(Paint.Style.STROKE);

        // This paint goes through the overridable setter and getter, so a subclass that overrides
        // them receives and configures it.
        setInactiveTextSatPaint(new Paint(Paint.ANTI_ALIAS_FLAG));
        getInactiveTextSatPaint().setColor(ContextCompat.getColor(getContext(), R.color.inactiveTextSatColor));
        getInactiveTextSatPaint().setStyle(Paint.Style.FILL);
        getInactiveTextSatPaint().setTextAlign(Paint.Align.CENTER);


        activeTextSatPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        activeTextSatPaint.setColor(ContextCompat.getColor(getContext(), R.color.activeTextSatColor));
        activeTextSatPaint.setStyle(Paint.Style.FILL);
        activeTextSatPaint.setTextAlign(Paint.Align.CENTER);

        marg = paintWidthRp;
        // The division is integer before the result is stored as a float, so a 1080-pixel short
        // side gives 27 and 1079 gives 26. It uses the whole display, not this view's size.
        rx = Math.min(metrics.widthPixels, metrics.heightPixels) / 40;

    }


    /**
     * Picks one of five colors by band: below 10, below 20, below 30, below 50, and 50 or more.
     * For example, 25 falls in the third band and exactly 50 in the last.
     */
    protected final int colorForValue(float value) {
        return Color.parseColor(
                value < 10 ? "#FF0000" : value < 20 ? "#FF8800" : value < 30 ? "#ffff00" : value < 50 ? "#88ff00" : "#00ff00");

    }


    /**
     * Adding 720 keeps the dividend positive for inputs down to -720, so -30 gives 690 % 360 =
     * 330. Below -720, Java's % returns a negative result.
     */
    public final float normalizeAngle(float angle) {
        return (angle + 720) % 360;
    }

    /**
     * setIsText and setText both write the same flag and differ only in visibility.
     */
    public final void setIsText(boolean text) {
        isText = text;
    }

    /**
     * Truncates toward zero and takes absolute values, dropping the sign. For -33.8688: degrees
     * -33, totalSeconds -3127, minutes -52, seconds -7, printed as 33°52'7". Seconds are
     * truncated, not rounded.
     */
    private String toDegreesMinutesSeconds(double coord) {
        int degrees = (int) coord;
        int totalSeconds = (int) ((coord - degrees) * 3600);
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        return String.valueOf(Math.abs(degrees)) + "\u00B0" + String.valueOf(Math.abs(minutes)) + "'"
                + String.valueOf(Math.abs(seconds)) + "\"";
    }

    /**
     * The sign only selects the north or south resource string, with zero counted as north; the
     * number passed on is printed unsigned.
     */
    protected final String formatLatitude(double latitude) {
        if (latitude >= 0)
            return getContext().getString(R.string.location_north, toDegreesMinutesSeconds(latitude));
        else
            return getContext().getString(R.string.location_south, toDegreesMinutesSeconds(latitude));
    }

    /**
     * Same as formatLatitude, using east for zero and positive values and west for negative ones.
     */
    protected final String formatLongitude(double longitude) {
        if (longitude >= 0)
            return getContext().getString(R.string.location_east, toDegreesMinutesSeconds(longitude));
        else
            return getContext().getString(R.string.location_west, toDegreesMinutesSeconds(longitude));
    }

    /**
     * Draws the whole source stretched to w by h into a new ARGB bitmap, rotated by rotation
     * degrees about its center and clipped to the w by h rectangle. Corners that turn outside are
     * cut, and uncovered areas stay transparent. The result is then copied through an identity
     * matrix with filtering.
     */
    public final Bitmap rotateBitmap(Bitmap bitmapOrg, int w, int h, float rotation) {
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        RectF rect = new RectF(0f, 0f, w, h);
        Canvas canvas = new Canvas(bmp);
        Path path = new Path();
        path.addRect(rect, Path.Direction.CW);
        canvas.clipPath(path);
        canvas.rotate(rotation, w / 2, h / 2);
        Rect src = new Rect(0, 0, bitmapOrg.getWidth(), bitmapOrg.getHeight());
        Rect dst = new Rect(0, 0, w, h);
        canvas.drawBitmap(bitmapOrg, src, dst, paint);
        Matrix matrix = new Matrix();
        matrix.postScale(1.0f, 1.0f);
        Bitmap resizedBitmap = Bitmap.createBitmap(bmp, 0, 0, w, h, matrix, true);

        return resizedBitmap;
    }

    protected final boolean isText() {
        return isText;
    }

    protected final void setText(boolean text) {
        isText = text;
    }

    /**
     * The public setIsMOnclick and protected setMOnclick write the same field.
     */
    public final void setIsMOnclick(boolean b) {
        mOnclick = b;
    }

    protected final void setMOnclick(boolean b) {
        mOnclick = b;
    }

    protected final Paint getActiveTextSatPaint() {
        return activeTextSatPaint;
    }

    protected final void setActiveTextSatPaint(Paint activeTextSatPaint) {
        this.activeTextSatPaint = activeTextSatPaint;
    }

    protected Paint getInactiveTextSatPaint() {
        return inactiveTextSatPaint;
    }

    protected void setInactiveTextSatPaint(Paint inactiveTextSatPaint) {
        this.inactiveTextSatPaint = inactiveTextSatPaint;
    }

    protected final Paint getGridPaint() {
        return gridPaint;
    }

    protected final void setGridPaint(Paint gridPaint) {
        this.gridPaint = gridPaint;
    }

    protected final Paint getRectPrincipPaint() {
        return rectPrincipPaint;
    }

    protected final void setRectPrincipPaint(Paint rectPrincipPaint) {
        this.rectPrincipPaint = rectPrincipPaint;
    }

    protected final Paint getRectPrincipPaint1() {
        return rectPrincipPaint1;
    }

    protected final void setRectPrincipPaint1(Paint rectPrincipPaint1) {
        this.rectPrincipPaint1 = rectPrincipPaint1;
    }

    protected final Paint getMoonPaint() {
        return moonPaint;
    }

    protected final void setMoonPaint(Paint moonPaint) {
        this.moonPaint = moonPaint;
    }

    protected final Paint getMoonPaintB() {
        return moonPaintB;
    }

    protected final void setMoonPaintB(Paint moonPaintB) {
        this.moonPaintB = moonPaintB;
    }

    protected final Paint getMoonPaintD() {
        return moonPaintD;
    }

    protected final void setMoonPaintD(Paint moonPaintD) {
        this.moonPaintD = moonPaintD;
    }

    protected final DisplayMetrics getMetrics() {
        return metrics;
    }

    protected final void setMetrics(DisplayMetrics metrics) {
        this.metrics = metrics;
    }

    /**
     * Width and height hold the last values passed to onSizeChanged.
     */
    protected final int getMWidth() {
        return mWidth;
    }

    protected final void setMWidth(int mWidth) {
        this.mWidth = mWidth;
    }

    protected final int getMHeight() {
        return mHeight;
    }

    protected final void setMHeight(int mHeight) {
        this.mHeight = mHeight;
    }

    /**
     * pX and pY are the view center computed in onSizeChanged. The setters let a subclass change
     * it, but only until the next size change.
     */
    protected final int getPX() {
        return pX;
    }

    protected final void setPX(int pX) {
        this.pX = pX;
    }

    protected final int getPY() {
        return pY;
    }

    protected final void setPY(int pY) {
        this.pY = pY;
    }

    /**
     * Radius is zero before the first onSizeChanged and is recomputed there, replacing any value
     * set through setRadius.
     */
    protected final float getRadius() {
        return radius;
    }

    protected final void setRadius(float radius) {
        this.radius = radius;
    }

    protected final int getMarg() {
        return marg;
    }

    protected final void setMarg(int marg) {
        this.marg = marg;
    }

    protected final float getRx() {
        return rx;
    }

    protected final void setRx(float rx) {
        this.rx = rx;
    }

    protected final int getPaintWidth() {
        return paintWidth;
    }

    protected final void setPaintWidth(int paintWidth) {
        this.paintWidth = paintWidth;
    }

    protected final int getPaintWidthRp() {
        return paintWidthRp;
    }

    protected final void setPaintWidthRp(int paintWidthRp) {
        this.paintWidthRp = paintWidthRp;
    }

    protected final float getDensity() {
        return density;
    }

    protected final void setDensity(float density) {
        this.density = density;
    }

}
