/*
 * Draws the device's current address as a green label that shows one comma-separated part at a
 * time, with an optional "last updated" line below it. Each constructor loads the font paint and
 * queues StatToggler, which first runs after 3 s, then every 5 s, and triggers a redraw each time.
 * Every onDraw shows the next address part, so parts cycle on each redraw. Detaching from the
 * window cancels the queued task.
 */
package com.ixranix.khaledhabbachi.gpsstatus.view.khaledbutton

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import com.ixranix.khaledhabbachi.gpsstatus.MainActivity
import com.ixranix.khaledhabbachi.gpsstatus.R
import com.ixranix.khaledhabbachi.gpsstatus.view.MyView

class ViewLocality : MyView {
    private lateinit var paint: Paint
    internal var stat = false
    /**
     * Position of the next address part to draw; it is reset to 0 when past the end, so a shorter
     * address starts over.
     */
    private var index: Int = 0
    private val handler = Handler()

    /**
     * The same instance is posted and later removed, because removeCallbacks matches by instance.
     */
    private var blinkTask: Runnable = StatToggler(this)

    // Flips the stat flag and redraws every five seconds
    internal class StatToggler(private val view: ViewLocality) : Runnable {
        override fun run() {
            view.stat = !view.stat
            view.invalidate()
            view.handler.postDelayed(this, 5000)
        }
    }

    constructor(context: Context) : super(context) {
        handler.postDelayed(blinkTask, 3000)
        initPaints()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        handler.postDelayed(blinkTask, 3000)
        initPaints()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        handler.postDelayed(blinkTask, 3000)
        initPaints()
    }

    // The view goes with its activity, so the queued toggle goes too.
    override fun onDetachedFromWindow() {
        handler.removeCallbacks(blinkTask)
        super.onDetachedFromWindow()
    }

    private fun initPaints() {
        val typeface = Typeface.createFromAsset(context.assets, "fonts/arab.ttf")
        paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.style = Paint.Style.FILL
        paint.textAlign = Paint.Align.CENTER
        paint.color = Color.GREEN
        paint.typeface = typeface
    }

    override fun onDraw(canvas: Canvas) {
        // The drawing size uses the shorter side; a view narrower than tall is rotated about (px,
        // py), by 90 degrees only for right-to-left layouts on API 17+.
        var d = mHeight
        if (mWidth < mHeight) {
            canvas.rotate((if (MainActivity.state.rightToLeft && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) 90 else -90).toFloat(), px.toFloat(), py.toFloat())
            d = mWidth
        }
        var txt = MainActivity.state.address
        // Normalize Arabic commas so the locality splits into its parts
        txt = txt.replace("\u060c ", ", ")
        paint.textSize = d / 2.5f
        // This is the vertical offset unit: the address baseline is py + w/2 and the update line
        // sits at py + 4w.
        val w = paint.measureText("W").toInt() / 4
        // For example, "A, B, " gives ["A", "B"] because the trailing empty part is dropped.
        val s = txt.split(", ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        // Shows one part of the locality per draw, cycling through them
        if (s.isNotEmpty()) {
            if (index >= s.size)
                index = 0
            val strText = s[index]
            canvas.drawText(strText, px.toFloat(), (py + w / 2).toFloat(), paint)
            // The index advances on any redraw, not only on the timed one.
            index++
        }

        paint.textSize = d / 5f
        if (MainActivity.state.lastUpdate > 0L && !isText) {
            paint.color = ContextCompat.getColor(context, R.color.textColor)
            val lastUpdate = context.getString(R.string.Last_updated)
            val lastUpdateMsg = context.getString(R.string.pref_lastUpdate_summary)
            val lastUpdateValue = String.format(lastUpdateMsg, MainActivity.state.lastUpdate)

            val lastUpdateText = "$lastUpdate $lastUpdateValue"
            canvas.drawText(lastUpdateText, px.toFloat(), (py + 4 * w).toFloat(), paint)
        }
        // The shared paint is reset here, because the update line changed its color and the next
        // address draw must be green again.
        paint.color = Color.GREEN
    }
}
