/*
 * Draws a fixed block of satellite-ID range notes in green as one line that scrolls left by one
 * pixel per frame and restarts at the right edge once it has fully left the view. The position is
 * held in a static offset, so every instance shares it. It can be set from outside through
 * setScrollOffset or the offsetController instance. Each constructor runs initPaints,
 * onSizeChanged sets the text size, and onDraw moves the text and calls invalidate to schedule the
 * next frame.
 */
package com.ixranix.khaledhabbachi.gpsstatus.view.khaledbutton;

import kotlin.jvm.internal.DefaultConstructorMarker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.ixranix.khaledhabbachi.gpsstatus.MainActivity;
import com.ixranix.khaledhabbachi.gpsstatus.view.MyView;

public final class TextViewAuto extends MyView {
    /**
     * Static, so all instances share one scroll position. Zero is treated as "not positioned yet"
     * by initPaints and onSizeChanged.
     */
    private static int scrollOffset = 0;
    private Paint compassTextPaint;
    private String aboutText;

    public static final void setScrollOffset(int scrollOffset) {
        TextViewAuto.scrollOffset = scrollOffset;
    }

    public TextViewAuto(Context context) {
        super(context);
        initPaints ();
    }

    public TextViewAuto(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints ();
    }

    public TextViewAuto(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints ();
    }

    private final void initPaints()
    {
        // The pieces are joined with no line breaks, so drawText renders the whole block as one
        // long line.
        aboutText =
                "  About Satellite :                                "
                        +"  * 1–32: GPS"
                        +"  * 33–54: Various SBAS systems (EGNOS, WAAS, SDCM, GAGAN, MSAS) – some IDs still unused"
                        +"  * 55–64: not used (might be assigned to further SBAS systems)"
                        +"  * 65–88: GLONASS"
                        +"  * 89–96: GLONASS (future extensions?)"
                        +"  * 97–192: not used"
                        +"  * 193–195: QZSS"
                        +"  * 196–200: QZSS (future extensions?)"
                        +"  * 201–235: Beidou";

        // To scroll the text at the first time
        if (scrollOffset == 0 && !MainActivity.state.getRightToLeft ())
        {
            // Starts left-to-right layouts at the view width, so the text enters from the right
            // edge.
            scrollOffset = getMWidth();
        }

        Context context = getContext ();
        // The font is loaded from the app assets on every construction. createFromAsset throws if
        // the asset is absent.
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/arab.ttf");

        compassTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        compassTextPaint.setColor(Color.GREEN);
        compassTextPaint.setStyle(Paint.Style.FILL);
        // onDraw switches this to LEFT, so the x passed to drawText is the text's left edge.
        compassTextPaint.setTextAlign(Paint.Align.CENTER);
        compassTextPaint.setTypeface(tf);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        compassTextPaint.setTextAlign(Paint.Align.LEFT);

        // Restart from the right edge once the text has scrolled out on the left
        if (scrollOffset + compassTextPaint.measureText(this.aboutText) < 0) {
            // Example: with width 1000 and text 2500 px wide, the reset happens once the offset
            // drops below -2500, and the text starts again at x = 1000.
            scrollOffset = getMWidth();
        }
        float x = (float)scrollOffset;
        // measureText returns a width, not a height, so half the width of "Y" is used as an
        // approximate half text height to centre the baseline vertically.
        float y = getPY () + compassTextPaint.measureText("Y")/2;
        canvas.drawText(this.aboutText, x, y, compassTextPaint);
        // Move the text one pixel to the left on every frame
        --scrollOffset;
        // Invalidating from inside onDraw keeps the view redrawing continuously. The scroll speed
        // therefore depends on frame rate.
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);


        // A non-zero offset is kept, so a resize does not restart the scroll. Right-to-left
        // layouts stay at 0 and draw from the left edge.
        if (scrollOffset == 0)
            scrollOffset = MainActivity.state.getRightToLeft () ? 0 : getMWidth();

        // Example: a 1080x1920 view gets a 96 px text size.
        compassTextPaint.setTextSize((float)Math.max(getMWidth(), getMHeight()) * 0.05F);
    }


    /**
     * Holds no state; it only forwards to the static setter, giving callers an instance to call
     * through.
     */
    public static final class OffsetController {
        private OffsetController() {}

        /**
         * The marker argument is ignored.
         */
        public OffsetController(DefaultConstructorMarker marker) {
            this();
        }

        public final void setScrollOffset(int value) {
            TextViewAuto.setScrollOffset(value);
        }
    }

    public static final OffsetController offsetController = new OffsetController(null);
}
