/*
 * Shows, for the position held in MainActivity.state, the sunrise, solar noon and sunset, the
 * moon's rise, set and illumination, and the date for a day chosen relative to today, together
 * with a location, accuracy and satellite readout. createView inflates the layout and, only when a
 * position differs from the default coordinate, binds the views, loads the day and month names and
 * fixes the base Julian day and zone offset. The next and previous buttons change dayOffset and
 * call updateDisplay, which recomputes everything for julianDay plus dayOffset. updateDisplay
 * dereferences the view and name fields with !!, so it must only run after createView has bound
 * them.
 */
package com.ixranix.khaledhabbachi.gpsstatus.fragment

import android.graphics.Typeface
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.ixranix.khaledhabbachi.gpsstatus.MainActivity
import com.ixranix.khaledhabbachi.gpsstatus.R
import com.ixranix.khaledhabbachi.gpsstatus.astro.AstroUtils
import com.ixranix.khaledhabbachi.gpsstatus.astro.CelestialTimes
import com.ixranix.khaledhabbachi.gpsstatus.astro.MoonTimes
import com.ixranix.khaledhabbachi.gpsstatus.astro.SunMoonPosition
import com.ixranix.khaledhabbachi.gpsstatus.astro.SunTimes
import com.ixranix.khaledhabbachi.gpsstatus.view.ViewMoonPhase
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

/**
 * Displays sun and moon times, the date and the current GPS location.
 */
class SalatTimeFragment : Fragment() {
    /**
     * Julian day of the instant the view was created, taken from a UTC calendar; updateDisplay
     * adds dayOffset to it, so each step moves by exactly one whole day.
     */
    private var julianDay: Double = 0.0
    private var dateText: String? = null
    private var timezoneOffset: Float = 0f
    private var weekDays: Array<String>? = null
    private var monthNames: Array<String>? = null
    // display views
    private var gregorianDateView: TextView? = null
    private var sunriseView: TextView? = null
    private var sunsetView: TextView? = null
    private var meridianView: TextView? = null
    private var moonriseView: TextView? = null
    private var moonsetView: TextView? = null
    private var moonPhaseText: TextView? = null
    private var moonPhaseView: ViewMoonPhase? = null

    /**
     * Public and not bounded here: the next button raises it without limit while the previous
     * button stops at -7; assigning it directly changes nothing on screen until updateDisplay runs
     * again.
     */
    var dayOffset = 0 // offset in days from the current date

    /**
     * The sign only chooses the north or south string, because formatDegrees drops it; for example
     * -33.5 gives the south string filled with 33°30'0".
     */
    protected fun formatLatitude(latitude: Double): String {
        return if (latitude >= 0.0)
            requireContext().getString(R.string.location_north, formatDegrees(latitude))
        else
            requireContext().getString(R.string.location_south, formatDegrees(latitude))
    }

    protected fun formatLongitude(longitude: Double): String {
        return if (longitude >= 0.0)
            requireContext().getString(R.string.location_east, formatDegrees(longitude))
        else
            requireContext().getString(R.string.location_west, formatDegrees(longitude))
    }

    private fun createView(inflater: LayoutInflater, container: ViewGroup?): View {
        val v = inflater.inflate(R.layout.fragment_salat_time, container, false)

        // Without a position other than the default, the bare layout is returned with no listeners
        // and every view field stays null.
        if (MainActivity.state.latitude != MainActivity.state.defaultCoord) {

            moonPhaseView = v.findViewById(R.id.iv_moon_phase) as ViewMoonPhase
            sunriseView = v.findViewById(R.id.tv_sunrise) as TextView
            sunsetView = v.findViewById(R.id.tv_sunset) as TextView
            meridianView = v.findViewById(R.id.tv_the_meridian) as TextView

            moonriseView = v.findViewById(R.id.tv_moonrise) as TextView
            moonsetView = v.findViewById(R.id.tv_moonset) as TextView
            moonPhaseText = v.findViewById(R.id.tv_moon_phase) as TextView
            gregorianDateView = v.findViewById(R.id.tv_gregorian_calendar) as TextView
            // set display arab font

            gregorianDateView!!.setTypeface(Typeface.createFromAsset(requireContext().getAssets(), "fonts/arab.ttf"))
            // date fields
            monthNames = requireContext().getResources().getStringArray(R.array.calendar_months)
            weekDays = requireContext().getResources().getStringArray(R.array.week_days)
            moonPhaseView!!.setIsText(true)

            julianDay = AstroUtils.astro.toJulianDay(GregorianCalendar(TimeZone.getTimeZone("UTC")))
            // The offset is in hours with its fraction, so a zone like +5:30 gives 5.5.
            // It is taken once, for the current instant, and reused for every day offset.
            timezoneOffset = TimeZone.getDefault().getOffset(Date().time) / (60 * 60 * 1000f)

            updateDisplay()

            (v.findViewById(R.id.ivNext) as ImageView).setOnClickListener {
                dayOffset++
                updateDisplay()
            }
            (v.findViewById(R.id.ivPrevious) as ImageView).setOnClickListener {
                // Going back is limited to one week: at dayOffset -7 further clicks are ignored
                // and the display is not refreshed.
                if (dayOffset > -7) {
                    dayOffset--
                    updateDisplay()
                }
            }

            val tvLatitude = v.findViewById(R.id.tvLatitude) as TextView
            val tvLongitude = v.findViewById(R.id.tvLongitude) as TextView
            val tvAltitude = v.findViewById(R.id.tvAltitude) as TextView
            val tvSatellites = v.findViewById(R.id.tvSatellites) as TextView
            val tvError = v.findViewById(R.id.tvError) as TextView
            val tvDeclination = v.findViewById(R.id.tvDeclination) as TextView

            // Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale, so a
            // declination of 2.46 shows as 2.5 followed by the degree unit.
            val declination = String.format(Locale.ENGLISH, "%.1f%s",
                    CelestialTimes().magneticDeclination(MainActivity.state.latitude, MainActivity.state.longitude, MainActivity.state.altitude),
                    requireContext().getString(R.string.unit_degree))
            // Accuracy and altitude are truncated toward zero by toInt, so 12.9 m shows as 12.
            val error = String.format(Locale.ENGLISH, "%d %s", MainActivity.state.averageAccuracy.toInt(), requireContext().getString(
                    R.string.unit_metr))

            tvLatitude.text = formatLatitude(MainActivity.state.latitude)
            tvLongitude.text = formatLongitude(MainActivity.state.longitude)

            val altitude = String.format(Locale.ENGLISH, "%d %s", MainActivity.state.altitude.toInt(), requireContext().getString(
                    R.string.unit_metr))
            tvAltitude.text = altitude

            // Shows satellites used over satellites in view, such as 7/12.
            tvSatellites.text = MainActivity.state.satellitesUsed.toString() + "/" + MainActivity.state.satellitesInView
            tvError.text = error
            tvDeclination.text = declination
        }

        return v
    }

    private fun updateDisplay() {
        // add days offset
        val djd = julianDay + dayOffset
        // using delta T
        val deltaT = AstroUtils.astro.deltaT(djd)
        // Filled in place by computeTimes; below, index 0 is read as the meridian time, 1 as
        // sunrise and 2 as sunset, all in fractional local hours.
        val times = DoubleArray(3)

        // compute sun times for the location
        val sunTimes = SunTimes()
        sunTimes.computeTimes(times, djd, MainActivity.state.latitude, MainActivity.state.longitude, this.timezoneOffset)

        val cal = AstroUtils.astro.toCalendar(djd)
        val d = Date(cal.timeInMillis)
        // Formats the day as "dd mm yyyy" so that the split can read the day number, the one-based
        // month used to index monthNames and the year.
        dateText = String.format(Locale.ENGLISH, "%1\$td %1\$tm %1\$tY", d)
        val dtp = dateText!!.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray() // date parts
        // DAY_OF_WEEK is 1 for Sunday, so weekDays must list its names starting with Sunday.
        val dayOfWeekIndex = cal.get(Calendar.DAY_OF_WEEK) - 1
        dateText = (weekDays!![dayOfWeekIndex]
                + " " + dtp[0] + " "
                + monthNames!![dtp[1].toInt() - 1] // 0-offset
                + " " + dtp[2])
        gregorianDateView!!.text = dateText

        val mTime = formatTime(times[0])
        val sTime = formatTime(times[1])
        val eTime = formatTime(times[2])

        sunriseView!!.text = sTime
        meridianView!!.text = mTime
        sunsetView!!.text = eTime

        // moon phase for the location
        val sunMoonPosition = SunMoonPosition(djd, MainActivity.state.latitude, MainActivity.state.longitude, MainActivity.state.altitude, deltaT)
        val phase = sunMoonPosition.moonIllumination
        moonPhaseView!!.setMoonPhase(phase)

        gregorianDateView!!.text = dateText

        // compute moon times for the location
        val moonTimes = MoonTimes()
        // Uses the same zone offset and the altitude truncated to whole metres; of the returned
        // array, index 0 is shown as moonrise and index 2 as moonset.
        val timesMoon = moonTimes.computeTimes(djd, MainActivity.state.latitude, MainActivity.state.longitude, timezoneOffset,
                25, 1010, MainActivity.state.altitude.toInt(), true)

        moonriseView!!.text = formatTime(timesMoon[0])
        moonsetView!!.text = formatTime(timesMoon[2])
        moonPhaseText!!.text = formatTime(timesMoon[1])
    }

    // formats fractional hours as HH:mm
    private fun formatTime(hoursFractional: Double): String {
        // Rounds to the nearest minute, carrying into the hour: 6.999 gives 6 and rint(59.94) =
        // 60, so the result is 07:00.
        var ihours = Math.floor(hoursFractional).toInt()
        var iminutes = Math.rint((hoursFractional - ihours) * 60).toInt()
        if (iminutes >= 60) {
            ihours += 1
            iminutes = 0
        }
        // A carry past midnight wraps to the start of the day, so 23.995 gives 24:00 and then
        // shows as 00:00.
        if (ihours >= 24) {
            ihours = 0
        }
        val shour = String.format(Locale.ENGLISH, "%02d", ihours)
        val sminute = String.format(Locale.ENGLISH, "%02d", iminutes)
        return "$shour:$sminute"
    }

    // formats decimal degrees as unsigned degrees, minutes and seconds
    private fun formatDegrees(degrees: Double): String {
        val idegrees = degrees.toInt()
        // Works on the signed value and truncates toward zero, so seconds are cut off, not
        // rounded: 12.345 gives 1242 seconds, that is 20' 42"; abs below removes the sign for
        // southern and western inputs.
        val totalSeconds = ((degrees - idegrees) * 3600).toInt()
        val iminutes = totalSeconds / 60
        val iseconds = totalSeconds % 60
        return Math.abs(idegrees).toString() + DEGREE + Math.abs(iminutes).toString() + "'" + Math.abs(iseconds).toString() + "\""
    }


    private var cache: HashMap<Any, Any>? = null
    fun clearCache() {
        cache?.clear()
    }

    /**
     * onCreateView from fragment
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return view
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return createView(inflater, container)
    }

    /**
     * clearCache only empties the map when it exists and does nothing while cache is null.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    companion object {
        /**
         * Degree sign placed after the whole degrees by formatDegrees.
         */
        private val DEGREE = "\u00B0"
    }
}
