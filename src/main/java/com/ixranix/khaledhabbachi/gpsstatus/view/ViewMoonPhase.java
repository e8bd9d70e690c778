/*
 * Draws a moon phase disk centered in the view: a white left half and a black right half, then an
 * ellipse whose width and color come from the phase, then a white outline. setMoonPhase stores the
 * value and requests a redraw.
 */
package com.ixranix.khaledhabbachi.gpsstatus.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.AttributeSet;

public final class ViewMoonPhase  extends MyView {

    public final void setMoonPhase(double moonPhase) {
        this.moonPhase = moonPhase;
        this.invalidate();
    }

    private double moonPhase = 0.3D;

    @Override
    protected void onDraw(Canvas canvas) {

      canvas.translate((float) (this.getPX()), (float) (this.getPY()));
        final RectF moonBounds = new RectF(-this.getRadius(), -this.getRadius(), this.getRadius(), this.getRadius());
        // Reset to white because the previous draw may have left it black.
        this.getMoonPaint().setColor(Color.WHITE);
        canvas.drawArc(moonBounds, 90.0F, 180.0F, false, this.getMoonPaint());
        canvas.drawArc(moonBounds, 270.0F, 180.0F, false, this.getMoonPaintB());
        // With radius 100, phase 0.3 gives -0.2 * 400 = -80, a black ellipse 80 wide. Phase 0.75
        // gives a white ellipse 100 wide, and 0.5 gives zero width.
        final int moonTerminatorSize = (int) ((this.moonPhase - 0.5D) * (4 * this.getRadius()));
        this.getMoonPaint().setColor(moonTerminatorSize < 0 ? Color.BLACK : Color.WHITE);
        RectF temp = new RectF(-Math.abs(moonTerminatorSize) / 2, -this.getRadius(),
                Math.abs(moonTerminatorSize) / 2, this.getRadius());
        canvas.drawArc(temp, 0f, 360f, false, this.getMoonPaint());
        canvas.drawArc(moonBounds, 0f, 360f, false, this.getMoonPaintD());

    }


    public ViewMoonPhase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
   }

    public ViewMoonPhase(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public ViewMoonPhase(Context context) {
        super(context);

    }

}
