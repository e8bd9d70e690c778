/*
 * Connects a CompassSensor to a Compass view and a magnetic-field label. onCreate builds the
 * sensor only when MainActivity.state.hasCompass is set, and onResume and onPause start and stop
 * it under that same check. onCreateView inflates the layout and wires each button to a Compass
 * toggle. Headings go to the view and to shared state. Field readings update an error icon and a
 * label once they differ by more than 0.7 from the last shown value.
 */
package com.ixranix.khaledhabbachi.gpsstatus.fragment

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.ixranix.khaledhabbachi.gpsstatus.MainActivity
import com.ixranix.khaledhabbachi.gpsstatus.R
import com.ixranix.khaledhabbachi.gpsstatus.serviceAndInterface.orientation.CompassListener
import com.ixranix.khaledhabbachi.gpsstatus.serviceAndInterface.orientation.CompassSensor
import com.ixranix.khaledhabbachi.gpsstatus.view.viewcompass.Compass
import java.util.HashMap
import java.util.Locale

class CompassFragment : Fragment(), CompassListener {

    lateinit var compassView: Compass
    /**
     * Starts at 0, so a first reading of 0.5 gives a difference of 0.5, which is at most 0.7, and
     * nothing is shown yet.
     */
    private var lastMagneticField: Float = 0f
    private var magneticFieldIcon: View? = null
    private var magneticFieldText: TextView? = null
    private var sensor: CompassSensor? = null
    private var viewCache: HashMap<Any, Any>? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflateView(inflater, container)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (MainActivity.state.hasCompass)
            // activity!! assumes the fragment is attached, which holds by the time onCreate runs.
            sensor = CompassSensor(this, activity!!)

    }


    override fun onAzimuthChanged(heading: Float) {
        // Each heading goes to the compass view and is also stored as the shared compass heading.
        compassView.setHed(heading)
        MainActivity.state.compassHeading = heading
    }


    private fun inflateView(inflater: LayoutInflater, container: ViewGroup?): View {
        val rootView = inflater.inflate(R.layout.fragment_compass, container, false)
        // compassView is lateinit and is set only here, and both sensor callbacks use it. The
        // sensor starts in onResume, which the fragment lifecycle calls after onCreateView.
        compassView = rootView.findViewById<Compass>(R.id.compassView)
        compassView.setIsText(true)

        magneticFieldIcon = rootView.findViewById(R.id.iv_MagneticField)
        magneticFieldText = rootView.findViewById<TextView>(R.id.tv_MagneticField)


        // The shared preferences are opened only once, and any later fragment reuses the instance
        // stored in MainActivity.state.
        if (MainActivity.state.prefs == null) {
            MainActivity.state.prefs = requireContext().getSharedPreferences("settingsFile", Context.MODE_PRIVATE)
        }

        val btToggleSattGps = rootView.findViewById<ImageView>(R.id.btgps)
        val btToggleSattGlonass = rootView.findViewById<ImageView>(R.id.btglonass)
        val btToggleSattOutre = rootView.findViewById<ImageView>(R.id.btoutre)
        val btToggleTrueDegree = rootView.findViewById<ImageView>(R.id.btDegree)
        val btTrue = rootView.findViewById<ImageView>(R.id.btTrue)
        val btDirection = rootView.findViewById<ImageView>(R.id.btGps)

        btToggleSattGps.setOnClickListener { compassView.toggleSattGps() }
        btToggleSattGlonass.setOnClickListener { compassView.toggleSattGlonass() }
        btToggleSattOutre.setOnClickListener { compassView.toggleSattOutre() }
        btToggleTrueDegree.setOnClickListener { compassView.toggleMoon() }
        btTrue.setOnClickListener { compassView.initPaints() }
        btDirection.setOnClickListener { compassView.toggleDirections() }

        return rootView
    }


    override fun onMagnitudeChanged(magneticField: Float) {
        // With the last shown value at 45.0, a reading of 45.5 (difference 0.5) is ignored, while
        // 46.0 (difference 1.0) passes and replaces lastMagneticField.
        if (Math.abs(lastMagneticField - magneticField) <= 0.7f)
        //We want to update only if there is a significant change.
            return
        //THIS OF THE CODE ALLOWS TO DISPLAY THE ERROR MESSAGE FOR MAGNETIC FIELD
        lastMagneticField = magneticField
        try {
            if (magneticFieldIcon != null) {
                // Readings outside 1 to 70 µT raise the error flag: 75 or 0.5 show the icon, while
                // 48 hides it and clears the flag.
                if (lastMagneticField > 70 || lastMagneticField < 1) {
                    compassView.setMagneticFieldError(true)
                    magneticFieldIcon!!.visibility = View.VISIBLE
                } else {
                    compassView.setMagneticFieldError(false)
                    magneticFieldIcon!!.visibility = View.GONE
                }
            }
            if (magneticFieldIcon != null) {
                magneticFieldText!!.visibility = View.VISIBLE
                // Locale.ENGLISH forces a dot as the decimal separator, so 48.26 is appended to
                // the string resource as " 48.3 µT".
                val s = String.format(Locale.ENGLISH, getString(R.string.Magnetic_Field) + " %.1f µT", lastMagneticField)
                magneticFieldText!!.text = s
            }
        } catch (e: Exception) {
        }

    }


    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }


    fun clearViewCache() {
        // Does nothing when viewCache is null.
        viewCache?.clear()
    }

    override fun onPause() {
        super.onPause()
        if (MainActivity.state.hasCompass)
            // sensor!! relies on hasCompass being true when onCreate ran, since only that branch
            // creates the sensor.
            sensor!!.stop()
    }

    override fun onResume() {
        super.onResume()
        if (MainActivity.state.hasCompass)
            sensor!!.start()
    }


}
