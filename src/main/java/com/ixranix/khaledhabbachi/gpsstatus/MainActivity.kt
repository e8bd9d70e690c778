/*
 * Runs a GPS status screen that gathers position, speed, satellite and address data and shows it
 * through one of several swappable fragments. onCreate restores the last saved position, address
 * and units from preferences, applies the chosen language, asks for permission or for GPS to be
 * turned on, and builds the Play services client. onStart connects that client, and onConnected
 * then reads the last known location and starts fused updates. onResume starts LocationManager
 * updates and satellite status, and onPause stops them. Every fix goes through onLocationChanged
 * into the public fields of the companion object, which is the state other classes read. The
 * reverse-geocoded address arrives through AddressResultReceiver and is saved back to preferences.
 */
package com.ixranix.khaledhabbachi.gpsstatus

import android.Manifest
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.location.Address
import android.location.GnssStatus
import android.location.GpsStatus
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import android.preference.PreferenceManager
import android.provider.Settings
import android.support.v4.app.FragmentActivity
import android.support.v4.content.ContextCompat
import android.util.Log
import android.view.ContextMenu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast
import com.google.android.gms.appinvite.AppInviteInvitation
import com.google.android.gms.appinvite.AppInviteReferral
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.ixranix.khaledhabbachi.gpsstatus.astro.CelestialTimes
import com.ixranix.khaledhabbachi.gpsstatus.fragment.CompassFragment
import com.ixranix.khaledhabbachi.gpsstatus.fragment.CompassFragment2
import com.ixranix.khaledhabbachi.gpsstatus.fragment.GpsSpeedNetFragment
import com.ixranix.khaledhabbachi.gpsstatus.fragment.MainFragment
import com.ixranix.khaledhabbachi.gpsstatus.serviceAndInterface.GeocodeAddressIntentService
import com.ixranix.khaledhabbachi.gpsstatus.serviceAndInterface.ReceiverGps
import com.ixranix.khaledhabbachi.gpsstatus.serviceAndInterface.listener.ConnectionListener
import com.ixranix.khaledhabbachi.gpsstatus.serviceAndInterface.service.ReceiverConnection
import com.ixranix.khaledhabbachi.gpsstatus.settings.PrefActivity
import com.ixranix.khaledhabbachi.gpsstatus.settings.SettingsFragment
import com.ixranix.khaledhabbachi.gpsstatus.view.ViewState
import com.ixranix.khaledhabbachi.gpsstatus.view.khaledbutton.TextViewAuto
import java.util.ArrayList
import java.util.LinkedList
import java.util.Locale

/**
 * Acts as its own listener for preference changes, both kinds of location update, Play services
 * connection events and network connectivity changes. The public methods taking a View are click
 * handlers.
 */
@Suppress("UNUSED_PARAMETER")
class MainActivity : FragmentActivity(),

        SharedPreferences.OnSharedPreferenceChangeListener,

        LocationListener,

        GoogleApiClient.ConnectionCallbacks, // location api
        GoogleApiClient.OnConnectionFailedListener,
        com.google.android.gms.location.LocationListener,
        ConnectionListener {


    /**
     * Closes the activity. The fallback finish() runs only if the back-press call throws.
     */
    private fun finishApp() {
        finish()
        try {
            super.onBackPressed()
        } catch (e: Exception) {
            this.finish()
        }

    }

    /**
     * Explains an abnormal magnetic reading. The positive button goes straight to the compass
     * calibration dialog, without the "don't show again" option.
     */
    private fun showMagneticWarning() {
        AlertDialog.Builder(this).setTitle(R.string.abnormal_magnetic_field).setMessage(R.string.abnormal_magnetic_field_m).setIcon(R.drawable.warning).setCancelable(false).setNegativeButton(android.R.string.no, CancelDialogListener).setPositiveButton(R.string.title_Compass) { dialog, id ->
            showCalibrateDialog(false)
        }.create().show()
    }


    /**
     * Created and registered only on API level N and above. stopSatelliteUpdates later unregisters
     * this same instance.
     */
    private var gnssCallback: GnssStatus.Callback? = null
    /**
     * Used below API level N. It is removed only when both it and locationManager are non-null.
     */
    private var gpsListener: GpsStatus.Listener? = null

    // steps the shown speed one unit per tick towards the measured speed
    private val speedTicker = object : Runnable {
        // Ends the animation once the on-screen speed equals the measured speed. Clearing
        // speedAnimating lets onLocationChanged start a new run.
        override fun run() {
            if (animDiff == 0) {
                speedAnimating = false
                return
            }
            // shownSpeed is the value on screen. It moves one unit towards speed: a negative gap
            // means it is below speed, so it goes up.
            shownSpeed += if (animDiff < 0) 1 else -1
            // The next step is posted before the gap is recomputed. The following run then sees
            // the gap that is left: with shownSpeed 30 and speed 33, the gap goes -3, -2, -1, 0
            // over three steps and the fourth run stops.
            handler.postDelayed(this, animDelay.toLong())
            animDiff = shownSpeed - speed
        }
    }

    /**
     * Posted once; it does not re-post itself. It only starts a lookup when the device is online
     * at that moment, so a lookup missed while offline waits for the next post or for
     * onConnectionChanged.
     */
    private val connectionChecker = object : Runnable {
        override fun run() {
            if (ReceiverConnection.isConnected(this@MainActivity)) {

                startGeocodeService()
            }
        }
    }

    // ui components

    private var initialized = false

    /**
     * Set when a fragment could not be shown or when a preference that affects the fragment
     * changed. onResume then shows the fragment again and clears the flag.
     */
    private var needsRefresh = false
    /**
     * Progress indicator shown while no position is known yet. Every location callback hides it.
     */
    lateinit var progressLayout: LinearLayout

    private var hasGps = false
    private var hasNetwork = false

    /**
     * References to the fragment most recently placed in the container. Each switch creates a new
     * instance.
     */
    private var netSpeedFragment: GpsSpeedNetFragment? = null

    private var compassFragment: CompassFragment? = null
    private var statusFragment: MainFragment? = null
    /**
     * True while a compass fragment fills the container. chonge1 and chonge2 use it to toggle
     * between the compass and the status view.
     */
    private var compassShown = false


    // location components
    private var locationManager: LocationManager? = null

    /**
     * Built only when Play services are available, together with apiClient.
     */
    private var locationRequest: LocationRequest? = null
    private var apiClient: GoogleApiClient? = null // location api
    /**
     * Created in onCreate with a null handler, so results are delivered on a binder thread. The
     * receiver therefore moves its work onto the UI thread itself.
     */
    private var addressReceiver: AddressResultReceiver? = null


    // internal properties
    private val handler = Handler()
    /**
     * Cleared when the user answers the GPS-disabled dialog. onCreate checks it before offering
     * that dialog again.
     */
    private var promptForGps = true
    /**
     * Chooses the fragment in showFragment: 1 is the status view, 2 the speed and network view, 3
     * the compass.
     */
    private var fragmentMode = 1
    /**
     * Destination path from an opened link, waiting for the first fix. onLocationChanged opens
     * directions to it and then empties it.
     */
    private var pendingPath = ""

    /**
     * Sliding window of the latest accuracy values, at most 10, oldest first.
     */
    private val accuracyHistory = LinkedList<Float>()

    /**
     * Time of the latest fix in milliseconds, taken from Location.time. The satellite callbacks
     * treat a fix as current while it is less than 10 seconds old.
     */
    private var fixTime: Long = 0
    private var hideStatusBar = false
    private var keepScreenOn = false

    // set when the address lookup failed, cleared once the connection is back
    private var addressLookupFailed = false

    /**
     * Latest measured speed in whole km/h or mph, depending on speedUnits.
     */
    private var speed = 0
    private lateinit var config: Configuration
    /**
     * speedAnimating prevents a second ticker run while one is active. animDelay is the pause in
     * ms between steps. animDiff is shownSpeed minus speed.
     */
    private var speedAnimating = false
    private var animDelay = 0
    private var animDiff = 0
    /**
     * Loop counter kept as a field. After a status update it equals the number of satellites
     * reported.
     */
    private var satelliteIndex = 0
    private var usedInFixCount = 0 // internal state

    @SuppressLint("RestrictedApi")
    private fun createLocationRequest() {
        // Asks for high-accuracy fixes about every second, at most every half second, and only
        // after a move of at least 10 metres.
        locationRequest = LocationRequest()
        locationRequest!!.interval = 1000
        locationRequest!!.fastestInterval = 500
        locationRequest!!.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        locationRequest!!.smallestDisplacement = 10.0f
    }

    /**
     * Returns true only when Play services are usable. A problem the user can fix shows the
     * platform error dialog with request code 1000. Either way, false means no fused client is
     * built.
     */
    private fun checkPlayServices(): Boolean {
        val gAPI = GoogleApiAvailability.getInstance()
        val resultCode = gAPI.isGooglePlayServicesAvailable(this)
        if (resultCode != ConnectionResult.SUCCESS) {
            if (gAPI.isUserResolvableError(resultCode)) {
                gAPI.getErrorDialog(this, resultCode, 1000).show()
            }
            return false
        }
        return true
    }

    /**
     * Leaves prefs holding the default shared preferences, with this activity registered for
     * change callbacks. onDestroy unregisters it.
     */
    private fun initPreferences() {
        if (prefs == null) prefs = getSharedPreferences("settingsFile", Context.MODE_PRIVATE)
        prefs = PreferenceManager.getDefaultSharedPreferences(this)
        prefs!!.registerOnSharedPreferenceChangeListener(this)
    }

    /**
     * Swaps the fragment chosen by fragmentMode into the container and adds it to the back stack.
     * Any other mode value leaves the container unchanged. Nothing happens when the layout has no
     * container.
     */
    private fun showFragment() {
        if (findViewById<View>(R.id.id_Fragment) == null) {
            return
        }
        try {
            if (fragmentMode == 1) {
                statusFragment = MainFragment()
                val transaction = supportFragmentManager.beginTransaction()
                transaction.replace(R.id.id_Fragment, statusFragment!!)
                transaction.addToBackStack(null)
                transaction.commit()
                compassShown = false
            } else if (fragmentMode == 2) {
                netSpeedFragment = GpsSpeedNetFragment()

                val transaction = supportFragmentManager.beginTransaction()
                transaction.replace(R.id.id_Fragment, netSpeedFragment!!)
                transaction.addToBackStack(null)
                transaction.commit()
            } else if (fragmentMode == 3) {
                compassFragment = CompassFragment()
                val transaction = supportFragmentManager.beginTransaction()
                transaction.replace(R.id.id_Fragment, compassFragment!!)
                transaction.addToBackStack(null)
                transaction.commit()
                compassShown = true

            }
        } catch (ignored: Exception) {

            // Fallback after a failed transaction: try the status fragment instead.
            try {
                statusFragment = MainFragment()
                val transaction = supportFragmentManager.beginTransaction()
                transaction.remove(statusFragment!!)
                statusFragment = MainFragment()
                transaction.replace(R.id.id_Fragment, statusFragment!!)
                transaction.addToBackStack(null)
                transaction.commit()
                compassShown = false
            } catch (ignored2: Exception) {

                // Both attempts failed, so onResume retries.
                needsRefresh = true
            }

        }

    }

    /**
     * Builds the callback for API level N and above. It fills the companion fields running, fixed,
     * timeToFirstFix, satellites, satellitesInView and satellitesUsed.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private fun registerGnssCallback() {
        gnssCallback = object:GnssStatus.Callback() {
            override fun onFirstFix(ttffMillis: Int) {
                running = true
                fixed = true
                // Whole seconds, as the GpsStatus listener stores them.
                timeToFirstFix = ttffMillis / 1000
            }

            override fun onSatelliteStatusChanged(status: GnssStatus) {
                running = true
                // A fix counts as current only if the last location is under 10 seconds old. For
                // example, a fix 12 seconds old gives false even while satellites are being
                // tracked.
                fixed = System.currentTimeMillis() - fixTime < 10000
                val count = status.satelliteCount
                // The list and both counters are rebuilt from scratch on every status update, so
                // no satellite stays in the list after it drops out of view.
                satelliteIndex = 0
                usedInFixCount = 0
                satellites.clear()


                while (satelliteIndex < count) {
                    val satellite = ViewState()
                    satellite.svid =status.getSvid(satelliteIndex)
                    satellite.constellation = status.getConstellationType(satelliteIndex)
                    satellite.snr = status.getCn0DbHz(satelliteIndex)
                    satellite.elevation = status.getElevationDegrees(satelliteIndex)
                    satellite.azimuth = status.getAzimuthDegrees(satelliteIndex)
                    // ViewState's visible, fixed and used flags are taken from ephemeris, almanac
                    // and used-in-fix data, in that order.
                    satellite.setVisible(status.hasEphemerisData(satelliteIndex))
                    satellite.setFixed(status.hasAlmanacData(satelliteIndex))
                    satellite.setUsed(status.usedInFix(satelliteIndex))
                    if (status.usedInFix(satelliteIndex)) usedInFixCount++
                    satelliteIndex++
                    satellites.add(satellite)

                }
                // After the loop the index equals the reported count. For example, 12 satellites
                // with 7 used in the fix give satellitesInView 12 and satellitesUsed 7.
                satellitesInView = satelliteIndex
                satellitesUsed = usedInFixCount
            }

            override fun onStarted() {
                running = true
                fixed = false
            }

            override fun onStopped() {
                running = false
                fixed = false
            }
        }
        // Without fine location permission the callback object still exists but is not registered,
        // so no status arrives.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return
        locationManager!!.registerGnssStatusCallback(gnssCallback)
    }

    /**
     * Pre-N version of the same update. It pulls a fresh GpsStatus on each event instead of
     * receiving one.
     */
    private fun registerGpsListener() {
        gpsListener = object:GpsStatus.Listener {
            override fun onGpsStatusChanged(event: Int) {
                if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) return
                val status = locationManager!!.getGpsStatus(null)
                val ss = status.satellites
                // timeToFirstFix is updated before the event is examined, so it also changes on
                // events the when block ignores.
                timeToFirstFix = status.timeToFirstFix / 1000
                when (event) {
                    GpsStatus.GPS_EVENT_STARTED -> {
                        running = true
                        fixed = false
                    }
                    GpsStatus.GPS_EVENT_STOPPED -> {
                        running = false
                        fixed = false
                    }
                    GpsStatus.GPS_EVENT_FIRST_FIX -> {
                        running = true
                        fixed = true
                    }
                    GpsStatus.GPS_EVENT_SATELLITE_STATUS
                    -> {
                        running = true
                        fixed = System.currentTimeMillis() - fixTime < 10000
                    }
                    else -> return
                }
                // Only the four known events reach this point. Any other event returns early and
                // leaves the previous satellite list unchanged.
                satelliteIndex = 0
                usedInFixCount = 0
                satellites.clear()
                for (satellite in ss) {
                    val sat = ViewState()
                    sat.svid = satellite.prn

                    sat.snr = satellite.snr
                    sat.elevation = satellite.elevation
                    sat.azimuth = satellite.azimuth
                    sat.setVisible(satellite.hasEphemeris())
                    sat.setFixed(satellite.hasAlmanac())
                    sat.setUsed(satellite.usedInFix())
                    if (satellite.usedInFix()) usedInFixCount++
                    satelliteIndex++
                    satellites.add(sat)

                }
                satellitesInView = satelliteIndex
                satellitesUsed = usedInFixCount
            }
        }
        locationManager!!.addGpsStatusListener(gpsListener)
    }
    /**
     * Chooses the status API by platform level. stopSatelliteUpdates makes the same choice, so the
     * matching unregister is used.
     */
    private fun startSatelliteUpdates() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            registerGnssCallback()
        } else {
            registerGpsListener()
        }
    }

    private fun stopSatelliteUpdates() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            unregisterGnssCallback()
        } else {
            unregisterGpsListener()
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    private fun unregisterGnssCallback() {
        locationManager!!.unregisterGnssStatusCallback(gnssCallback)
    }

    /**
     * The null checks make this a no-op when no listener was ever registered.
     */
    private fun unregisterGpsListener() {
        if (locationManager != null && gpsListener != null) {
            locationManager!!.removeGpsStatusListener(gpsListener)
        }
    }


    /**
     * Opens the Play services invitation screen with request code 71, the same code shareLocation
     * uses.
     */
    private fun shareApp() {
        startActivityForResult(AppInviteInvitation.IntentBuilder(getString(R.string.app_name))
                .setMessage(getString(R.string.app_nameInfo))
                .setDeepLink(Uri.parse("appInvite"))
                .build(), 71)

    }

    /**
     * Handles a deep link that opened the activity. A path containing "appInvite" comes from
     * shareApp and is ignored. Any other path is treated as the destination appended by
     * shareLocation.
     */
    private fun handleIntent(intent: Intent) {

        if (intent.data!!.path != null) {
            if (intent.data!!.path!!.isNotEmpty()) {
                var path = intent.data!!.path!!
                if (!path.contains("appInvite")) {
                    // With a known position, directions open at once and nothing is left pending.
                    if (latitude != defaultCoord) {
                        openUrl("https://www.google.com/maps/dir/" + latitude + "," + longitude + path + "?nogmmr=1")
                        path = ""
                    } else {
                        if (!locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                            showGpsDisabledDialog()
                        }
                    }
                    // Without a position the path is kept, and onLocationChanged opens the
                    // directions after the first fix.
                    pendingPath = path
                }
            }
        }

    }

    /**
     * Sends an invitation whose deep link is "/latitude,longitude". handleIntent on the receiving
     * device appends that path after its own position to build a directions URL.
     */
    private fun shareLocation() {

        startActivityForResult(AppInviteInvitation.IntentBuilder(getString(R.string.app_name))
                .setMessage(getString(R.string.come_here))
                .setDeepLink(Uri.parse("/$latitude,$longitude"))
                .build(), 71)
    }

    /**
     * Applies the language chosen in preferences, sets rightToLeft, and adjusts TextViewAuto
     * scrolling. It runs from onCreate before setContentView, and again whenever the language
     * preferences change.
     */
    private fun updateLocale() {
        var locale: Locale
        val appLanguageId: String? = prefs!!.getString("app_language", "0")
        // The variant string is used only on API level M and below, and only for Arabic and
        // Persian. It is empty when Numbers_locale is on.
        val numbersLocale = if (prefs!!.getBoolean("Numbers_locale", false)) {
            ""
        } else {
            "LNum"
        }
        // Preference values "0" to "18" choose the locale. "0" follows the system language, and
        // any other value falls back to Locale.ROOT.
        when (appLanguageId) {
            "0" -> locale = getSystemLocale(numbersLocale)
            "1" -> locale = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                Locale("ar")
            } else {
                Locale("ar", "", numbersLocale)
            }


            "2" -> locale = Locale.GERMANY
            "3" -> locale = Locale.ENGLISH
            "4" -> locale = Locale("es")
            "5" -> locale = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                Locale("fa")
            } else {
                Locale("fa", "", numbersLocale)
            }


            "6" -> locale = Locale.FRANCE
            "7" -> locale = Locale("hi", "")
            "8" -> locale = Locale("in", "")
            "9" -> locale = Locale.ITALIAN
            "10" -> locale = Locale.JAPANESE
            "11" -> locale = Locale("pt", "")
            "12" -> locale = Locale("ru", "")
            "13" -> locale = Locale("sw", "")
            "14" -> locale = Locale("tr", "TR")
            "15" -> locale = Locale.CHINESE
            "16" -> locale = Locale("ur", "")
            "17" -> locale = Locale("pl", "")
            "18" -> locale = Locale("uk", "")
            else -> locale = Locale.ROOT
        }
        val res = resources
        // Copies the current configuration, sets the locale on it, and makes it the default locale
        // too, so both resources and formatting follow it.
        config = Configuration(res.configuration)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(locale)
        } else {
            config.locale = locale
        }
        Locale.setDefault(locale)
        res.updateConfiguration(config, res.displayMetrics)
        val l = Locale.getDefault().language
        // Only Arabic and Persian are treated as right-to-left.
        rightToLeft = l.startsWith("ar") || l.startsWith("fa")

        // Requests the address again after a language change, when online and a position is known.
        if (ReceiverConnection.isConnected(this@MainActivity) && addressReceiver != null) {
            if (latitude != defaultCoord) {
                startGeocodeService()
            }
        }

        if (rightToLeft) {
            TextViewAuto.setScrollOffset(0)
        } else {
            TextViewAuto.setScrollOffset(500)
        }

    }

    @SuppressLint("MissingPermission")
    private fun readLastLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED)
        {
            return
        } else {
            val loc = LocationServices.FusedLocationApi.getLastLocation(apiClient)
            if (loc != null) {
                latitude = loc.latitude
                longitude = loc.longitude
                if (loc.hasAltitude()) {
                    altitude = loc.altitude
                }
                // Declination is recomputed from the new position. If the location has no
                // altitude, the previous altitude is used.
                magneticField = CelestialTimes().magneticDeclination(latitude, longitude, altitude)
                showFragment()

                // A missing address becomes the coordinates with two decimals in English format.
                // For example, 36.7538 and 3.0588 give "(36.75 ; 3.06), ".
                if (address.isEmpty()) {
                    val latitude = String.format(Locale.ENGLISH, "%.2f", MainActivity.latitude)
                    val longitude = String.format(Locale.ENGLISH, "%.2f", MainActivity.longitude)
                    address = "($latitude ; $longitude), "
                }

                progressLayout.visibility = View.GONE

            }
        }
    }


    /**
     * Hands the URL to whatever activity handles ACTION_VIEW for it.
     */
    private fun openUrl(url: String) {

        val intent2 = Intent()
        intent2.action = Intent.ACTION_VIEW
        intent2.data = Uri.parse(url)
        startActivity(intent2)

    }

    /**
     * Reads the system's primary locale, from the locale list on API level N and above.
     */
    private fun getSystemLocale(lang: String): Locale {

        var locale: Locale
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = Resources.getSystem().configuration.locales.get(0)
        } else {
            @Suppress("DEPRECATION")
            locale = Resources.getSystem().configuration.locale
        }
        // Any Arabic system locale is replaced by plain "ar" above API level M. On older levels it
        // gets the "Dz" country and the passed variant.
        if (locale.toString().startsWith("ar")) {
            locale = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                Locale("ar")
            } else {
                Locale("ar", "Dz", lang)
            }

        }
        return locale
    }

    /**
     * Asks before closing. Yes calls finishApp; No just dismisses.
     */
    private fun showExitDialog(withAlert: Boolean) {
        Log.w("exitWithAlert", "   $withAlert")
        AlertDialog.Builder(this).setTitle(getString(R.string.title_BackPressed)).setIcon(R.drawable.warning).setMessage(R.string.text_BackPressed).setNegativeButton(android.R.string.no, null).setPositiveButton(android.R.string.yes) { dialog, id -> finishApp() }.create().show()
    }

    /**
     * Offers a store rating. With withAlert true, both buttons close the app afterwards, which is
     * how the back-press path uses it.
     */
    private fun showRateDialog(withAlert: Boolean) {

        AlertDialog.Builder(this).setTitle(getString(R.string.title_rate)).setMessage(R.string.text_rate).setIcon(R.drawable.rate).setPositiveButton(R.string.action_rate) { dialog, id ->
            openPlayStore()


            if (withAlert) {
                finishApp()
            }

        }.setNegativeButton(R.string.action_Exit) { dialog, id ->
            if (withAlert) {
                finishApp()
            }
        }.setOnCancelListener { }.create().show()
    }

    /**
     * Shows the calibration help layout. With checkBox true it also offers "don't show again",
     * which clears showCalibrateCompass.
     */
    private fun showCalibrateDialog(checkBox: Boolean) {
        val layoutInflaterAndroid = layoutInflater
        val dialogView = layoutInflaterAndroid.inflate(R.layout.alert_dialog_calibrate_compass, null)
        val alertDialogBuilderUserInput = AlertDialog.Builder(this).setTitle(getString(R.string.title_Compass)).setView(dialogView).setIcon(R.drawable.compass).setPositiveButton(android.R.string.yes, CalibrateOkListener)
        if (checkBox) {
            alertDialogBuilderUserInput.setNegativeButton(R.string.Don_t_show_again, DontShowCalibrateListener)
        }
        alertDialogBuilderUserInput.create().show()
    }

    /**
     * Same pattern for devices without a compass sensor. The opt-out clears AttentionNotCompass.
     */
    private fun showNoCompassDialog(checkBox: Boolean) {
        val alertDialogBuilderUserInput = AlertDialog.Builder(this).setTitle(getString(R.string.title_Attention)).setMessage(R.string.text_AttentionNoComp).setIcon(R.drawable.warning).setPositiveButton(android.R.string.yes, NoCompassOkListener)
        if (checkBox) {
            alertDialogBuilderUserInput.setNegativeButton(R.string.Don_t_show_again, DontShowNoCompassListener)
        }
        alertDialogBuilderUserInput.create().show()
    }


    // keeps the last 10 accuracy values and stores their average
    fun addAccuracySample(acc: Float) {
        accuracyHistory.add(acc)
        if (accuracyHistory.size > 10) {
            accuracyHistory.removeAt(0)
        }
        // Plain mean of at most 10 samples. For example, samples 4, 6 and 8 give 6.0. Once an 11th
        // sample arrives, the oldest is dropped first.
        averageAccuracy = accuracyHistory.sum() / accuracyHistory.size
    }

    /**
     * Without fine location permission it only requests it, using request code 101, and shows no
     * dialog. With permission, confirming asks ReceiverGps to refresh assistance data.
     */
    private fun showAgpsDialog() {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 101)
            }
        } else {
            AlertDialog.Builder(this).setTitle(getString(R.string.title_AGPS_Xtra)).setMessage(R.string.text_AGPS_Xtra).setIcon(R.drawable.agps1).setPositiveButton(android.R.string.yes) { dialog, id -> ReceiverGps.refreshAgps(baseContext, false, true) }.create().show()

        }
    }

    /**
     * Tries the store app first. If no activity handles that link, the web page opens instead.
     */
    private fun openPlayStore() {
        try {
            val uri = Uri.parse("market://details?id=$packageName")
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            val uri = Uri.parse("http://play.google.com/store/apps/details?id=$packageName")
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        }
    }

    /**
     * Hides the status bar through window flags before API level 16, and through the system UI
     * visibility flag afterwards. onWindowFocusChanged calls it again so the bar stays hidden.
     */
    private fun hideSystemUi() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            this.window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } else {
            this.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        }
    }


    /**
     * Either answer clears promptForGps. Yes opens the system location settings.
     */
    private fun showGpsDisabledDialog() {
        AlertDialog.Builder(this).setMessage(getString(R.string.messageNoGps)).setCancelable(false).setNegativeButton(android.R.string.no) { dialog, id ->
            dialog.cancel()
            promptForGps = false
        }.setPositiveButton(android.R.string.yes) { dialog, id ->
            startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            promptForGps = false
        }.create().show()
    }

    /**
     * Shown to devices without GPS hardware. Yes opens the location settings screen.
     */
    private fun showNoLocationDialog() {
        AlertDialog.Builder(this).setMessage(getString(R.string.messageNoLOCATIONGps)).setCancelable(false).setNegativeButton(android.R.string.no) { dialog, id -> dialog.cancel() }.setPositiveButton(android.R.string.yes) { dialog, id -> startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) }.create().show()
    }

    /**
     * Starts LocationManager updates while at least one location permission is held. Network
     * updates arrive at most once a second and after 10 m of movement; GPS updates arrive as often
     * as possible. Satellite status is started only after the GPS request succeeds.
     */
    private fun startLocating() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (hasNetwork) {
                try {
                    if (locationManager!!.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        locationManager!!.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 10f, this)
                        if (latitude == defaultCoord)
                            progressLayout.visibility = View.VISIBLE
                    }
                } catch (ignored: Exception) {
                }

            }
            try {
                // A failing GPS request skips satellite updates and is swallowed. Network updates,
                // if started, keep running.
                locationManager!!.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, this)

                if (latitude == defaultCoord)
                    progressLayout.visibility = View.VISIBLE
                startSatelliteUpdates()
            } catch (ignored: Exception) {
            }

        }

    }

    /**
     * The fused client is now usable, so the last location is read first, then continuous fused
     * updates begin.
     */
    override fun onConnected(bundle: Bundle?) {
        readLastLocation()
        startLocationUpdates()
    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {
    }

    /**
     * Reconnects immediately after a suspension.
     */
    override fun onConnectionSuspended(i: Int) {
        apiClient!!.connect()
    }


    /**
     * Called through ReceiverConnection while this activity is resumed. Coming back online repeats
     * the address lookup and clears the failure flag.
     */
    override fun onConnectionChanged(connected: Boolean) {
        if (connected) {

            startGeocodeService()
            addressLookupFailed = false
        }

    }


    /**
     * Toggles between the status view and the compass. These transactions skip the back stack,
     * unlike showFragment. fragmentMode is updated so a later showFragment restores the same view.
     */
    fun chonge1(view: View) {
        if (compassShown) {
            fragmentMode = 1
            statusFragment = MainFragment()
            val transaction = supportFragmentManager.beginTransaction()
            transaction.replace(R.id.id_Fragment, statusFragment!!)


            transaction.commit()
            compassShown = false
        } else {
            fragmentMode = 3
            compassFragment = CompassFragment()
            val transaction = supportFragmentManager.beginTransaction()
            transaction.replace(R.id.id_Fragment, compassFragment!!)


            transaction.commit()
            compassShown = true

        }
    }


    /**
     * Same toggle, but with the second compass fragment. fragmentMode is still 3, so showFragment
     * would bring back the first compass.
     */
    fun chonge2(view: View) {

        if (compassShown) {
            fragmentMode = 1
            statusFragment = MainFragment()
            val transaction = supportFragmentManager.beginTransaction()
            transaction.replace(R.id.id_Fragment, statusFragment!!)
            transaction.commit()
            compassShown = false
        } else {
            fragmentMode = 3
            val mapFragment = CompassFragment2()

            val transaction = supportFragmentManager.beginTransaction()
            transaction.replace(R.id.id_Fragment, mapFragment)

            transaction.commit()
            compassShown = true

        }
    }


    /**
     * Switches to the speed and network view and records mode 2 for showFragment.
     */
    fun chongeToSpeedNet(view: View) {
        fragmentMode = 2
        netSpeedFragment = GpsSpeedNetFragment()

        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.id_Fragment, netSpeedFragment!!)

        transaction.commit()
        compassShown = false


    }


    /**
     * Switches to the status view and records mode 1.
     */
    fun chongeToStatus(view: View) {
        fragmentMode = 1
        statusFragment = MainFragment()
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.id_Fragment, statusFragment!!)
        transaction.commit()
        compassShown = false
    }


    /**
     * Receives the geocoding result and stores it into the companion fields and preferences. It is
     * an inner class so it can reach prefs, handler and connectionChecker.
     */
    @SuppressLint("StaticFieldLeak")
    inner class AddressResultReceiver(handler: Handler?) : ResultReceiver(handler) {

        /**
         * Any result other than successResult schedules a retry instead of reading an address.
         */
        override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
            if (resultCode == successResult) {

                // The address is read on the delivering thread, while all field and UI updates run
                // on the UI thread.
                val address: Address? = resultData.getParcelable(resultAddressKey)
                runOnUiThread {
                    assert(address != null)
                    // Country, locality and feature name are joined in that order, each non-null
                    // part after ", ". For example, country "France", locality "Lyon" and feature
                    // "12" give "France, Lyon, 12".
                    if (address!!.countryName != null) {
                        MainActivity.address = address.countryName
                    }

                    if (address.locality != null) {
                        MainActivity.address = MainActivity.address + ", " + address.locality

                    }

                    if (address.featureName != null) {
                        MainActivity.address = MainActivity.address + ", " + address.featureName
                    }
                    if (address.countryCode != null) {
                        countryCode = address.countryCode
                        // When a country code arrives, the fragment is rebuilt unless MainFragment
                        // reports view 6 or 7.
                        val selection: MainFragment.Companion = MainFragment.Companion
                        if (selection.currentView != 7 && selection.currentView != 6) {
                            showFragment()
                        }

                    }

                    // Saves the address together with the current position and units, so the next
                    // onCreate starts from them.
                    lastUpdate = System.currentTimeMillis()
                    val editor = prefs!!.edit()
                    editor.putString("address", MainActivity.address)
                    editor.putString("CountryCode", countryCode)
                    editor.putFloat("latitude", latitude.toFloat())
                    editor.putFloat("longitude", longitude.toFloat())
                    editor.putFloat("altitude", altitude.toFloat())
                    editor.putLong("LAST_UPDATECountry", lastUpdate)
                    editor.putInt("speedUnits", speedUnits)
                    editor.apply()
                }


            } else {
                // On failure, connectionChecker runs again after 100 seconds.
                runOnUiThread {
                    addressLookupFailed = true
                    handler.postDelayed(connectionChecker, 100000)

                }
            }
        }
    }

    /**
     * Requests fused updates on the parameters from createLocationRequest, delivered to this
     * activity's onLocationChanged. It runs only after the client has connected, from onConnected
     * or onResume.
     */
    protected fun startLocationUpdates() {
        // Request location updates

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    apiClient, locationRequest, this)
            if (latitude == defaultCoord)
                progressLayout.visibility = View.VISIBLE
        }
    }


    /**
     * Sends the current coordinates and the receiver to the geocoding service and asks for an
     * address. The result comes back in AddressResultReceiver.
     */
    fun startGeocodeService() {
        val intent = Intent(this, GeocodeAddressIntentService::class.java)
        intent.putExtra(receiverAction, addressReceiver)
        intent.putExtra(fetchTypeExtra, fetchTypeAddress)

        intent.putExtra(latitudeExtra,  latitude)
        intent.putExtra(longitudeExtra, longitude)
        startService(intent)

    }

    /**
     * Registers this activity for connection callbacks. onStart connects the client and onStop
     * disconnects it.
     */
    @Synchronized
    protected fun buildApiClient() {
        apiClient = GoogleApiClient.Builder(this@MainActivity)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API).build()
    }

    /**
     * Online, back shows the rating dialog or the exit dialog with about equal chance, since the
     * random value is 0 or 1. Offline, it always shows the exit dialog.
     */
    override fun onBackPressed() {
        if (ReceiverConnection.isConnected(this@MainActivity)) {
            val random = (Math.random() * 2).toInt()
            if (random == 0) {
                showRateDialog(true)
            } else {
                showExitDialog(false)
            }
        } else {
            showExitDialog(false)
        }
    }



    /**
     * Stores the checked button's position in the group as speedUnits. 0 is the first button,
     * which the unit dialog treats as metric.
     */
    private class UnitsRadioListener(private val radioGroup: RadioGroup, private val dialogView: View) : RadioGroup.OnCheckedChangeListener {
        override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
            speedUnits = radioGroup.indexOfChild(dialogView.findViewById(checkedId))
        }
    }

    /**
     * Handles the settings context menu. Every branch reports the item as handled, including ids
     * not listed here.
     */
    override fun onContextItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            R.id.close -> {
                onBackPressed()

                return true
            }
            R.id.nav_AGPS -> {
                showAgpsDialog()

                return true
            }
            R.id.nav_compass -> {
                if (hasCompass) {
                    showCalibrateDialog(false)
                } else {
                    showNoCompassDialog(false)
                }
                return true
            }
            R.id.nav_manage -> {
                val intent = Intent(this, PrefActivity::class.java)
                intent.putExtra("key", 0)
                startActivity(intent)
                return true
            }
            R.id.nav_share1 -> {
                shareApp()
                return true
            }
            R.id.nav_share_itinerary -> {
                // Sharing and map actions need a position. Without one, sharing does nothing and
                // the map items show a notice.
                if (latitude != defaultCoord) {
                    shareLocation()
                }
                return true
            }
            R.id.viewInMap -> {
                if (latitude != defaultCoord) {
                    val intent = Intent()
                    intent.action = Intent.ACTION_VIEW
                    intent.data = Uri.parse("http://maps.google.com/maps?q=loc:$latitude,$longitude")
                    startActivity(intent)
                } else {
                    AlertDialog.Builder(this).setMessage(R.string.text_nogps).create().show()
                }
                return true
            }
            R.id.nav_share -> {
                if (latitude != defaultCoord) {
                    val intent = Intent()
                    intent.action = Intent.ACTION_SEND
                    intent.putExtra(Intent.EXTRA_TEXT, "http://maps.google.com/maps?q=loc:$latitude,$longitude")
                    intent.type = "text/plain"
                    startActivity(intent)
                } else {
                    AlertDialog.Builder(this).setMessage(R.string.text_nogps).create().show()
                }
                return true
            }
            // Falls through to the final return, like any id not listed.
            R.id.nav_RateMe -> showRateDialog(false)

            R.id.speedUnits -> {
                val layoutInflaterAndroid = layoutInflater
                val dialogView = layoutInflaterAndroid.inflate(R.layout.alert_dialog_choi_unit, null)
                val radioGroup = dialogView.findViewById<RadioGroup>(R.id.radioGroupUnits)
                val metric = dialogView.findViewById<RadioButton>(R.id.radioButtonMetric)
                val british = dialogView.findViewById<RadioButton>(R.id.radioButtonImperial)
                // Pre-checks the current unit before the listener is attached, so this does not
                // count as a change.
                if (speedUnits == 0) {
                    metric.isChecked = true
                } else {
                    british.isChecked = true
                }
                // The unit changes as soon as a button is picked. The dialog's OK button only
                // closes it.
                radioGroup.setOnCheckedChangeListener(UnitsRadioListener(radioGroup, dialogView))
                AlertDialog.Builder(this).setView(dialogView).setTitle(R.string.speedUnitsTitle)
                        .setPositiveButton(android.R.string.yes, SpeedUnitsOkListener).create().show()
                return true
            }

        }
        return true
    }

    /**
     * The order matters: preferences must exist before updateLocale reads them, and the locale
     * must be set before setContentView inflates localized text.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        actionBar!!.hide()
        initPreferences()
        updateLocale()
        setContentView(R.layout.activity_main)
        hasGps = packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)
        hasNetwork = packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK)
        hasCompass = packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS)
        // Missing saved coordinates become defaultCoord. The rest of the code compares latitude
        // with defaultCoord to decide whether a position is known yet.
        latitude = prefs!!.getFloat("latitude", defaultCoord.toFloat()).toDouble()
        longitude = prefs!!.getFloat("longitude", defaultCoord.toFloat()).toDouble()
        altitude = prefs!!.getFloat("altitude", 100f).toDouble()
        speedUnits = prefs!!.getInt("speedUnits", 0)

        if (latitude != defaultCoord) {
            magneticField = CelestialTimes().magneticDeclination(latitude, longitude, altitude)
        }


        // Restores the last address, country code and lookup time, so the screen shows them before
        // a new lookup finishes.
        lastUpdate = prefs!!.getLong("LAST_UPDATECountry", -1)
        address = prefs!!.getString("address", "")!!
        countryCode = prefs!!.getString("CountryCode", "")!!
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager

        if (hasGps) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 101)
                }
            }
            // The GPS prompt appears only on a fresh start, with GPS off, no earlier refusal in
            // this instance, and no saved position.
            if (!locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER) && promptForGps && bundle == null) {
                if (latitude == defaultCoord) {
                    showGpsDisabledDialog()
                }
            }
        } else {
            // Devices without a GPS receiver get the prompt only on a fresh start, not after
            // recreation.
            if (bundle == null)
                showNoLocationDialog()
        }

        // Created before startGeocodeService can run from connectionChecker or from connectivity
        // events.
        addressReceiver = AddressResultReceiver(null)

        // Without Play services, apiClient stays null, and onStart, onResume and onStop skip the
        // fused calls.
        if (checkPlayServices()) {
            buildApiClient()
            createLocationRequest()
        }
        if (hasCompass) {

            // The calibration or no-compass notice appears only on a fresh start, and only until
            // the user opts out.
            if( prefs!!.getBoolean("showCalibrateCompass", true) && bundle == null)
                showCalibrateDialog(true)
        } else {
            if(prefs!!.getBoolean("AttentionNotCompass", true)&& bundle == null)
                showNoCompassDialog(true)
        }

        // First address attempt, 10 seconds after creation.
        handler.postDelayed(connectionChecker, 10000)
        // After recreation the fragment manager restores the previous fragment, so a new one is
        // added only on a fresh start.
        if (bundle == null) {
            showFragment()
        }
        // Looked up here, after setContentView. Location callbacks need it, and they only start
        // later, from onStart and onResume.
        progressLayout = findViewById(R.id.layout_progressBar)
        if (bundle == null) {
            // Only an invitation link is handled, and only on a fresh start, so recreating the
            // activity does not open directions again.
            if (AppInviteReferral.hasReferral(intent))
                handleIntent(intent)
        }
    }

    /**
     * Inflates the settings menu for the view passed to setting().
     */
    override fun onCreateContextMenu(menu: ContextMenu?, v: View?, menuInfo: ContextMenu.ContextMenuInfo?) {
        menuInflater.inflate(R.menu.menu, menu)
    }

    /**
     * Saves the same fields as AddressResultReceiver, so the next onCreate restores them even
     * without a lookup.
     */
    override fun onDestroy() {
        val editor = prefs!!.edit()
        editor.putString("address", address)
        editor.putString("CountryCode", countryCode)
        editor.putFloat("latitude", latitude.toFloat())
        editor.putFloat("longitude", longitude.toFloat())
        editor.putFloat("altitude", altitude.toFloat())
        editor.putLong("LAST_UPDATECountry", lastUpdate)
        editor.putInt("speedUnits", speedUnits)
        editor.apply()
        // stop listening for preference changes
        prefs!!.unregisterOnSharedPreferenceChangeListener(this)
        // drop the queued address lookup and speed steps, which would run for this dead activity
        handler.removeCallbacks(connectionChecker)
        handler.removeCallbacks(speedTicker)

        super.onDestroy()


    }

    /**
     * Single entry for fixes from both LocationManager and the fused client. It updates speed,
     * bearing, position, declination, fix time and accuracy, shows the fragment on the first fix,
     * and opens any pending directions.
     */
    override fun onLocationChanged(location: Location) {

        progressLayout.visibility = View.GONE

        if (location.hasSpeed()) {
            // m/s times 3.6 gives km/h; dividing by 1.609344 gives mph. For example, 10 m/s gives
            // 36 km/h, or 22 mph after truncation.
            speed = (if (speedUnits == 0) location.speed * 3.6f else location.speed * 3.6f / 1.609344f).toInt()

            if (!speedAnimating) {

                // A new animation starts only when none is running. A running ticker picks up the
                // new speed by itself, because it compares against speed on every step.
                animDiff = shownSpeed - speed
                if (animDiff != 0) {
                    // The step delay spreads the whole change over about one second. For example,
                    // a gap of 10 gives 100 ms per step, and a gap of 2000 gives 0 ms.
                    animDelay = 1001 / Math.abs(animDiff)
                    handler.postDelayed(speedTicker, 15)
                    speedAnimating = true
                }
            }
        }
        if (location.hasBearing()) {
            bearing = location.bearing
        }
        latitude = location.latitude
        longitude = location.longitude
        if (location.hasAltitude()) {

            altitude = location.altitude
        }

        // Declination is recomputed on every fix, from the latest altitude or the one kept from
        // earlier fixes.
        magneticField = CelestialTimes().magneticDeclination(latitude, longitude, altitude)
        // Read by the satellite callbacks to decide whether the fix is still current.
        fixTime = location.time
        if (location.hasAccuracy()) {
            addAccuracySample(location.accuracy)
        }

        // Shows the fragment once, on the first fix of this activity instance.
        if (!initialized) {
            showFragment()
            initialized = true
        }

        if (address.isEmpty()) {
            val latitude = String.format(Locale.ENGLISH, "%.2f", MainActivity.latitude)
            val longitude = String.format(Locale.ENGLISH, "%.2f", MainActivity.longitude)
            address = "($latitude ; $longitude), "
        }


        // Opens the directions that handleIntent held back, now from the first real position.
        if (pendingPath.isNotEmpty()) {
            openUrl("https://www.google.com/maps/dir/" + latitude + "," + longitude + pendingPath + "?nogmmr=1")
            pendingPath = ""
        }

    }


    /**
     * Click handler that shows the magnetic field warning.
     */
    fun onMagneticField(view: View) {
        showMagneticWarning()
    }

    /**
     * Stops connectivity callbacks, LocationManager updates and satellite status while the
     * activity is not visible. Fused updates end when onStop disconnects the client.
     */
    override fun onPause() {
        super.onPause()
        ReceiverConnection.setListener(null)
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager!!.removeUpdates(this)
            if (hasGps) {
                stopSatelliteUpdates()
            }

        }

    }


    override fun onProviderDisabled(provider: String) {}

    override fun onProviderEnabled(provider: String) {}

    /**
     * For request code 101: a grant runs the onRestart path, and a denial shows a toast. Any
     * exception is swallowed, including one from an empty result array.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            101 -> {
                try {

                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        onRestart()
                    } else {
                        Toast.makeText(applicationContext, "This app requires location permission to be granted", Toast.LENGTH_SHORT).show()
                    }
                } catch (ignored: Exception) {
                }
            }
        }
    }

    /**
     * Restarts fused updates if the client is already connected, re-registers for connectivity
     * changes, applies the status bar and screen-on preferences, and restarts location updates.
     */
    override fun onResume() {
        super.onResume()
        if ((apiClient?.isConnected) == true) {
            startLocationUpdates()
        }
        ReceiverConnection.setListener(this)
        hideStatusBar = prefs!!.getBoolean("HIDE_STATUS_BAR", false)
        if (hideStatusBar) {
            hideSystemUi()
        }
        keepScreenOn = prefs!!.getBoolean("KEEP_SCREEN_ON", false)
        if (keepScreenOn) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        when {
            // GPS wins when both providers exist. The network-only branch below runs only on
            // devices without a GPS receiver.
            hasGps -> startLocating()
            hasNetwork ->
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 101)
                    }
                } else {
                try {

                    if (locationManager!!.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        locationManager!!.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 10f, this)
                        if (latitude == defaultCoord)
                            progressLayout.visibility = View.VISIBLE
                    }
                } catch (ignored: Exception) {
                }
            }


        }


        // Rebuilds the fragment after a failed show or after a relevant preference changed.
        if (needsRefresh) {
            showFragment()
            needsRefresh = false
        }

    }

    /**
     * Language changes take effect at once. Changes to the prayer time settings only mark the
     * fragment for a rebuild at the next onResume.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        if (key.equals("app_language", ignoreCase = true) || key.equals("Numbers_locale", ignoreCase = true)) {
            updateLocale()
            // The settings checkbox can be used only while a right-to-left language is active.
            if (SettingsFragment.isCreated) SettingsFragment.checkBoxPreference.isEnabled = rightToLeft
        }
        if (key.equals("Al_Asr_Juristic_Method", ignoreCase = true) || key.equals("prayer_calculation_method", ignoreCase = true) || key.equals("time_zone", ignoreCase = true) || key.equals("auto_time_zone", ignoreCase = true) || key.equals("auto_prayer_calculation", ignoreCase = true)) {
            needsRefresh = true

        }
    }

    /**
     * Connecting here leads to onConnected, which starts fused updates.
     */
    override fun onStart() {
        super.onStart()

        apiClient?.connect()
        // The returned value is not used here.
        ReceiverConnection.isConnected(this)
    }

    override fun onStatusChanged(s: String, i: Int, bundle: Bundle) {}

    /**
     * Disconnecting also ends fused updates. onStart connects again.
     */
    override fun onStop() {
        super.onStop()
        if ((apiClient?.isConnected) == true) {
            apiClient!!.disconnect()
        }
    }

    /**
     * Focus changes can bring back the status bar or reset window flags, so both preferences are
     * applied again.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hideStatusBar) {
            hideSystemUi()
        }
        if (keepScreenOn) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    /**
     * Click handler that opens the assistance data dialog, not the rating dialog.
     */
    fun rateMe(view: View){
        showAgpsDialog()
    }



    /**
     * Registers the clicked view for a context menu and opens it at once, so onCreateContextMenu
     * and onContextItemSelected handle the choice.
     */
    fun setting(view: View?) {
        registerForContextMenu(view)
        openContextMenu(view)
    }


    /**
     * Click handler that repeats the address lookup when online.
     */
    fun updateLocality(view: View) {
        if (ReceiverConnection.isConnected(this)) {
            startGeocodeService()
        }

    }

    /**
     * Process-wide state shared with other classes. Most values have private setters, so only this
     * activity writes them, while the satellite and address fields can also be set from outside.
     */
    companion object state {
        var prefs: SharedPreferences? = null
        var running = false
        var fixed = false
        /**
         * Starting value of latitude and longitude. Comparing against it is how the code tells
         * that no position has arrived yet.
         */
        var defaultCoord = 401.0
            private set
        var latitude = defaultCoord
            private set
        var longitude = defaultCoord
            private set
        // time to first fix in seconds, -1 while unknown
        var timeToFirstFix = -1
        var altitude = 0.0
            private set
        var address: String = ""
        var countryCode: String = ""
        var lastUpdate = -1L
        /**
         * Rebuilt in place by the satellite callbacks on each status update.
         */
        val satellites = ArrayList<ViewState>()
        // number of satellites used in the fix
        var satellitesUsed = 0
        // number of satellites reported
        var satellitesInView = 0
        var averageAccuracy = 0.0f
            private set
        /**
         * Speed currently shown on screen. speedTicker moves it toward the measured speed one unit
         * at a time.
         */
        var shownSpeed = 0
        var compassHeading = 0f
        var magneticField = 0f
            private set
        var bearing = 0f
            private set
        var ready = false
            private set
        var rightToLeft = false
        var hasCompass = false
            private set
        // internal config
        val successResult = 0
        /**
         * Result codes and extra keys shared with the geocoding service. Only successResult is
         * checked here; any other code counts as a failure.
         */
        val fetchTypeLocation = 1
        val failureResult = 1
        val fetchTypeAddress = 2
        /**
         * Prefix for the intent extra keys. The keys only need to match between this activity and
         * the service.
         */
        private val packagePrefix = "com.example.gpsstatus"
        val receiverAction = "$packagePrefix.RECEIVER"
        val resultDataKey = "$packagePrefix.RESULT_DATA_KEY"
        val resultAddressKey = "$packagePrefix.RESULT_ADDRESS"
        val latitudeExtra = "$packagePrefix.LOCATION_LATITUDE_DATA_EXTRA"
        val longitudeExtra = "$packagePrefix.LOCATION_LONGITUDE_DATA_EXTRA"
        val nameExtra = "$packagePrefix.LOCATION_NAME_DATA_EXTRA"
        val fetchTypeExtra = "$packagePrefix.FETCH_TYPE_EXTRA"

        // location properties
        var speedUnits = 0
    }


    // Listeners
    private object CalibrateOkListener : DialogInterface.OnClickListener {
        /**
         * AlertDialog buttons dismiss the dialog by themselves, so an empty handler just closes
         * it.
         */
        override fun onClick(dialog: DialogInterface, id: Int) {}
    }

    /**
     * Saves the no-compass opt-out, which onCreate checks before showing the notice.
     */
    private object DontShowNoCompassListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, id: Int) {
            val editor = prefs!!.edit()
            editor.putBoolean("AttentionNotCompass", false)
            editor.apply()
        }
    }
    private object NoCompassOkListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, id: Int) {}
    }
    /**
     * Used as the negative button of the magnetic warning.
     */
    private object CancelDialogListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, id: Int) {
            dialog.cancel()
        }
    }

    /**
     * Saves the calibration opt-out, which onCreate checks before showing the dialog.
     */
    private object DontShowCalibrateListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, id: Int) {
            val editor = prefs!!.edit()
            editor.putBoolean("showCalibrateCompass", false)
            editor.apply()
        }
    }
    /**
     * The unit was already stored when a radio button was picked, so OK only closes the dialog.
     */
    private object SpeedUnitsOkListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, id: Int) {}
    }



}
