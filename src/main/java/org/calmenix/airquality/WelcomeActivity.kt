/*
 * Shows a progress bar at startup while it fetches air-quality data for the device's location and
 * for each saved favorite, stores each result in shared preferences, then opens MainActivity.
 * onCreate builds the favorites list from the "favorites" string set and then either reads the
 * last known location or asks for coarse location permission, whose answer reaches
 * onRequestPermissionsResult and leads to the same choice. With a location, GetLocationData
 * fetches the nearest station and stores it as "curLoc"; without one, GetFavoritesData starts from
 * a favorite or from "slc". Each task's onPostExecute starts the next GetFavoritesData for the
 * following list position, so requests run one after another over the shared list, preferences and
 * progress bar until the position reaches the list's end. With no network, MainActivity opens
 * straight away.
 */
package org.calmenix.airquality

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.material.snackbar.Snackbar
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds the favorites list and preferences that both fetch tasks receive by reference; the tasks
 * also keep this activity so they can reach its progress bar and start MainActivity.
 */
class WelcomeActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate before anything reads it; the tasks get this same instance to read and
     * write station JSON.
     */
    lateinit var prefs: SharedPreferences
    /**
     * Name of the private preferences file that holds the favorites set, one JSON string per
     * station id, and the "curLoc" entry.
     */
    val PREFS_FILENAME = "org.calmenix.utahair"
    /**
     * Created only once permission is held, in onCreate or onRequestPermissionsResult, and used
     * only to read the last known location.
     */
    private var fusedLocationClient: FusedLocationProviderClient? = null
    /**
     * Tag for the permission request; onRequestPermissionsResult acts only on results that carry
     * this value.
     */
    private val REQUEST_PERMISSIONS_REQUEST_CODE = 34
    /**
     * One JSON string per favorite; a fetch task reads the station id at its position here to
     * choose the next request.
     */
    private lateinit var stationStringArrayList: ArrayList<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)

        //get preferences
        prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)

        // Built before the permission check because both the location path and the favorites path
        // walk this list.
        stationStringArrayList = ArrayList()

        // The ?: fallback covers a null set from the platform call. Entries are added in the set's
        // own iteration order, and later fetches follow that order.
        for (id in prefs.getStringSet("favorites", mutableSetOf<String>())?: setOf<String>()) {
            // An id without a stored string still adds an entry, holding just that id, so the list
            // size matches the favorites count and the station is fetched and stored again.
            val stationString = prefs.getString(id, null)?: JSONObject().put("station", JSONObject().put("id", id)).toString()
            this.stationStringArrayList.add(stationString)
        }

        val dataProgressBar : ProgressBar = findViewById(R.id.dataProgressBar)
        // One step per favorite plus one for the first fetch. Example: two favorites give max 3;
        // GetLocationData sets progress to 1 and each favorite adds 1, so the bar reaches 3 just
        // as the chain ends.
        dataProgressBar.max = this.stationStringArrayList.size + 1

        // With permission already held, the location is read at once; otherwise the answer comes
        // later through onRequestPermissionsResult, which repeats this same branching.
        if(checkPermissions()) {
            var lat:Double = 0.0
            var long:Double = 0.0
            //try to get GPS info
            this.fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
            // The listener runs once the task completes; a successful task can still carry a null
            // location, and that case is handled like a failure.
            this.fusedLocationClient!!.lastLocation.addOnCompleteListener { task ->
                if (task.isSuccessful && task.result != null){
                    lat = task.result.getLatitude()
                    long = task.result.getLongitude()

                    if (isConnectedToNetwork(this)) {
                        // Position 0 makes the location task start the favorites chain at the
                        // list's first entry once the location station is saved.
                        GetLocationData(this, lat, long, this.prefs, this.stationStringArrayList, 0).execute()
                    } else {
                        // Without a network nothing is fetched, and MainActivity opens with
                        // whatever is already stored.
                        startActivity(Intent(this, MainActivity::class.java))
                    }

                } else {
                    //GPS info not accessible, load favorite locations
                    if (this.stationStringArrayList.size <= 0) {
                        if (isConnectedToNetwork(this)) {
                            // With no favorites, "slc" is fetched. Because the list size is 0, the
                            // task opens MainActivity right after storing it, and a blank "curLoc"
                            // gets this station too.
                            GetFavoritesData(this, "slc", this.prefs, this.stationStringArrayList, 0).execute()
                        } else {
                            startActivity(Intent(this, MainActivity::class.java))
                        }
                    } else {
                        if (isConnectedToNetwork(this)) {
                            val firstStationString = this.stationStringArrayList.get(0)
                            val firstStationJson = JSONObject(firstStationString)
                            // Reads the id the same way the tasks read later entries: an object
                            // under "station" holding "id", which is the shape the fallback built
                            // above has. Any other shape throws here.
                            val firstStationId = firstStationJson.getJSONObject("station").getString("id")
                            GetFavoritesData(this, firstStationId, this.prefs, this.stationStringArrayList, 0).execute()
                        } else {
                            startActivity(Intent(this, MainActivity::class.java))
                        }
                    }
                }
            }
        }
        else {
            // Shows a rationale dialog or requests permission directly; nothing is fetched until
            // onRequestPermissionsResult runs.
            requestPermissions()
        }
    }

    /**
     * Checks coarse location only, the same permission startLocationPermissionRequest asks for, so
     * a granted request makes this return true next time.
     */
    private fun checkPermissions(): Boolean {
        val permissionState = ActivityCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        return permissionState == PackageManager.PERMISSION_GRANTED
    }
    private fun startLocationPermissionRequest() {
        // The answer arrives asynchronously in onRequestPermissionsResult, tagged with
        // REQUEST_PERMISSIONS_REQUEST_CODE.
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION),
            REQUEST_PERMISSIONS_REQUEST_CODE
        )
    }
    /**
     * The platform reports a rationale only after an earlier denial. In that case the request
     * starts from "ok", and the dialog cannot be closed any other way, so a request and a fetch
     * always follow.
     */
    private fun requestPermissions() {
        val shouldProvideRationale =
            ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        // Provide an additional rationale to the user. This would happen if the user denied the
        // request previously, but didn't check the "Don't ask again."  This is often
        // indicated by an additional explanation as to why you need a permission.
        if (shouldProvideRationale) {

            val builder = AlertDialog.Builder(this)
            builder.setMessage(R.string.permission_rationale)
                .setTitle("Permission Required")
                .setCancelable(false)
            // The lambda's dialog and id parameters are unused. The button only starts the
            // request, and the dialog closes when it is pressed.
            builder.setPositiveButton("ok") { dialog, id ->
                startLocationPermissionRequest()
            }
            val dialog = builder.create()
            dialog.show()
        }
        else{
            // Request permission. This may happen if the user previously selected "Don't ask again".
            startLocationPermissionRequest()
        }
    }

    /**
     * Handles the outcome of startLocationPermissionRequest; results with any other request code
     * are ignored, and the screen stays on the progress bar.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {
            // Denial and an empty result both lead to the favorites path, so startup continues
            // without a location.
            if (grantResults.size == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // If user interaction is interrupted, the permission request is cancelled and you
                // receive empty arrays.
                //go to favorite locations

                if (this.stationStringArrayList.size <= 0) {
                    if (isConnectedToNetwork(this)) {
                        // Same fallback as in onCreate: "slc" when there are no favorites,
                        // otherwise the first favorite's id, each starting at position 0.
                        GetFavoritesData(this, "slc", this.prefs, this.stationStringArrayList, 0).execute()
                    } else {
                        startActivity(Intent(this, MainActivity::class.java))
                    }
                } else {
                    if (isConnectedToNetwork(this)) {
                        val firstStationString = this.stationStringArrayList.get(0)
                        val firstStationJson = JSONObject(firstStationString)
                        val firstStationId = firstStationJson.getJSONObject("station").getString("id")
                        GetFavoritesData(this, firstStationId, this.prefs, this.stationStringArrayList, 0).execute()
                    } else {
                        startActivity(Intent(this, MainActivity::class.java))
                    }

                }

            } else {
                // Permission was granted.
                //try to get GPS info
                var lat:Double = 0.0
                var long:Double = 0.0
                // The grant branch repeats onCreate's location flow. In the failure case here, the
                // network check wraps the favorites choice instead of sitting inside it, and the
                // outcomes are the same.
                this.fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
                this.fusedLocationClient!!.lastLocation.addOnCompleteListener { task ->
                    if (task.isSuccessful && task.result != null){
                        lat = task.result.getLatitude()
                        long = task.result.getLongitude()

                        if (isConnectedToNetwork(this)) {
                            GetLocationData(this, lat, long, this.prefs, this.stationStringArrayList, 0).execute()
                        } else {
                            startActivity(Intent(this, MainActivity::class.java))
                        }

                    } else {
                        //GPS info not accessible, load favorite locations
                        if (isConnectedToNetwork(this)) {
                            if (this.stationStringArrayList.size <= 0) {
                                GetFavoritesData(this, "slc", this.prefs, this.stationStringArrayList, 0).execute()
                            } else {
                                val firstStationString = this.stationStringArrayList.get(0)
                                val firstStationJson = JSONObject(firstStationString)
                                val firstStationId = firstStationJson.getJSONObject("station").getString("id")
                                GetFavoritesData(this, firstStationId, this.prefs, this.stationStringArrayList, 0).execute()
                            }
                        } else {
                            startActivity(Intent(this, MainActivity::class.java))
                        }
                    }
                }
            }
        }
    }

    /**
     * Fetches the station nearest to a coordinate, parses it into a Station, saves it under
     * "curLoc" and then starts the favorites chain at position. The constructor values are kept as
     * fields so that onPostExecute, on the main thread, can reach the shared preferences, list and
     * activity.
     */
    class GetLocationData(activity: WelcomeActivity, latitude: Double, longitude: Double, preferences: SharedPreferences, stationList: ArrayList<String>, position: Int): AsyncTask<Void, Void, String>() {
        var sharedPreferences = preferences
        var stationList = stationList
        /**
         * Index in stationList of the first favorite to fetch after this location.
         */
        var position = position
        val latitude = latitude
        var longitude = longitude
        var activity: WelcomeActivity = activity

        /**
         * Runs off the main thread. Returns the whole body for HTTP 200, and null for any other
         * status or after an exception; onPostExecute handles both.
         */
        override fun doInBackground(vararg params: Void): String? {
            // Each coordinate goes into the query string as Double's toString. Example: 40.5 and
            // -111.25 give lat=40.5&long=-111.25.
            val connection = URL("https://air.utah.gov/phoneApp.php?p=gps&lat=$latitude&long=$longitude").openConnection() as HttpsURLConnection
            try {
                // Reading responseCode sends the request, and a failure there lands in the outer
                // catch.
                if (connection.responseCode == HttpsURLConnection.HTTP_OK) {
                    try {
                        val stream = BufferedInputStream(connection.inputStream)
                        val bufferReader = BufferedReader(InputStreamReader(stream))
                        val result = StringBuilder()
                        // forEachLine strips the line endings, so the body comes back joined into
                        // one line.
                        bufferReader.forEachLine { result.append(it) }
                        return result.toString()

                    } catch (exception: Exception) {
                        Snackbar.make(this.activity.findViewById(R.id.dataProgressBar), "Unable to connect to network",
                            Snackbar.LENGTH_SHORT).show()
                    } finally {
                        // The inner finally disconnects after the body is read, even when it
                        // returns. The outer finally disconnects again, which also covers the
                        // paths that never enter the inner block.
                        connection.disconnect()
                    }
                }
            } catch (exception: Exception) {
                Snackbar.make(this.activity.findViewById(R.id.dataProgressBar), "Unable to connect to network",
                    Snackbar.LENGTH_INDEFINITE).show()
            } finally {
                connection.disconnect()
            }

            // Reached for a non-200 status or after an exception. The null result goes to
            // onPostExecute, whose parse step catches any exception and stops there.
            return null
        }

        /**
         * Runs on the main thread with the body. Any required field that is missing ends the work
         * with an indefinite snackbar; then no later station is fetched and MainActivity is not
         * opened.
         */
        override fun onPostExecute(stationData: String?) {
            super.onPostExecute(stationData)

            val stationJSON = try { JSONObject(stationData) } catch (exception: Exception) {
                Snackbar.make(this.activity.findViewById(R.id.dataProgressBar), "Unable to connect to network",
                    Snackbar.LENGTH_INDEFINITE).show()
                return
            }

            val stationForecast = try {
                // Builds one Forecast per element of "forecast". An empty array gives an empty
                // Array, while an entry missing any of its five keys stops the whole task.
                Array<Forecast>(size = stationJSON.getJSONArray("forecast").length(), init = {
                    val date = stationJSON.getJSONArray("forecast").getJSONObject(it).getString("date")
                    val dayOfWeek = stationJSON.getJSONArray("forecast").getJSONObject(it).getString("dayOfWeek")
                    val severity = stationJSON.getJSONArray("forecast").getJSONObject(it).getString("severity")
                    val action = stationJSON.getJSONArray("forecast").getJSONObject(it).getString("action")
                    val message = stationJSON.getJSONArray("forecast").getJSONObject(it).getString("message")
                    Forecast(date, dayOfWeek, severity, action, message)
                })
            } catch (exception: Exception) {
                Snackbar.make(this.activity.findViewById(R.id.dataProgressBar), "Unable to connect to network",
                    Snackbar.LENGTH_INDEFINITE).show()
                return
            }
            //JSON consistency validation
            var stationTemperature = 0
            try {
                // Temperature is optional: a missing "parameters" object or key throws
                // JSONException and leaves 0. Example: "temperature":72.6 gives 72, since getInt
                // truncates, while "temperature":"hot" fails and stays 0.
                stationTemperature = stationJSON.getJSONObject("parameters").getInt("temperature")
            } catch (exception: JSONException) {
                //keep default when the temperature is missing or not a number
            } catch (exception: Exception) {
                Snackbar.make(this.activity.findViewById(R.id.dataProgressBar), "Unable to connect to network",
                    Snackbar.LENGTH_INDEFINITE).show()
                return
            }
            //JSON consistency validation
            var stationWindSpeed = 0.0
            try {
                // Wind speed is optional in the same way and stays 0.0 when absent. getDouble also
                // accepts numeric strings, so "5.2" gives 5.2.
                stationWindSpeed = stationJSON.getJSONObject("parameters").getDouble("wind_speed")
            } catch (exception: JSONException) {
                //keep default when the wind speed is missing or not a number
            }
            try {
                // In this response "station" is an array, and only its first element is used; an
                // empty array throws and ends the task through the catch below.
                val stationID = stationJSON.getJSONArray("station").getJSONObject(0).getString("id")
                val stationWebsiteID = stationJSON.getJSONArray("station").getJSONObject(0).getString("websiteId")
                val stationName = stationJSON.getJSONArray("station").getJSONObject(0).getString("name")
                val stationLabel = stationJSON.getJSONArray("station").getJSONObject(0).getString("label")
                val stationLatitude = stationJSON.getJSONArray("station").getJSONObject(0).getString("latitude")
                val stationLongitude = stationJSON.getJSONArray("station").getJSONObject(0).getString("longitude")
                val stationRegion = stationJSON.getJSONArray("station").getJSONObject(0).getString("region")

                // Unlike temperature and wind speed, these fields are required: any missing one
                // jumps to the catch, and the station is not saved.
                val stationSeasonalParam = stationJSON.getString("seasonalParameter")
                val stationWindDirection = stationJSON.getJSONObject("parameters").getString("wind_dir")
                val stationOzoneValue = stationJSON.getJSONObject("parameters").getJSONObject("ozone").getString("value")
                val stationOzoneUnit = stationJSON.getJSONObject("parameters").getJSONObject("ozone").getString("unit")
                val stationOzoneColor = stationJSON.getJSONObject("parameters").getJSONObject("ozone").getString("color")
                val stationOzoneColorHex = stationJSON.getJSONObject("parameters").getJSONObject("ozone").getString("colorHex")
                val stationOzoneArrow = stationJSON.getJSONObject("parameters").getJSONObject("ozone").getString("arrow")
                val stationOzoneRange = stationJSON.getJSONObject("parameters").getJSONObject("ozone").getString("range")
                val stationPm25Value = stationJSON.getJSONObject("parameters").getJSONObject("pm25").getString("value")
                val stationPm25Color = stationJSON.getJSONObject("parameters").getJSONObject("pm25").getString("color")
                val stationPm25ColorHex = stationJSON.getJSONObject("parameters").getJSONObject("pm25").getString("colorHex")
                val stationPm25Arrow = stationJSON.getJSONObject("parameters").getJSONObject("pm25").getString("arrow")
                val stationPm25Range = stationJSON.getJSONObject("parameters").getJSONObject("pm25").getString("range")
                // Ozone's unit comes from the response, while pm25's unit is fixed in code.
                val stationPollutantArray = arrayOf(
                    Pollutant("ozone", stationOzoneValue, stationOzoneUnit, stationOzoneColor, stationOzoneColorHex, stationOzoneArrow, stationOzoneRange),
                    Pollutant("pm25", stationPm25Value, "\u00B5g/m\u00B3", stationPm25Color, stationPm25ColorHex, stationPm25Arrow, stationPm25Range) )
                //construct station object
                val station = Station(stationID, stationWebsiteID, stationName, stationLabel, stationLatitude, stationLongitude, stationRegion, stationSeasonalParam,
                    Parameters(stationTemperature, stationWindSpeed, stationWindDirection, stationPollutantArray), stationForecast)

                //save station data locally
                val stationEditor = sharedPreferences.edit()
                // The location station is stored only under "curLoc", not under its own id, so it
                // does not become a stored favorite entry.
                stationEditor.putString("curLoc", station.jsonString())
                // commit writes before it returns, so the value is in place before the next task
                // or MainActivity starts.
                stationEditor.commit()

                //update progression
                val dataProgressBar = this.activity.findViewById<ProgressBar>(R.id.dataProgressBar)
                // The animated setProgress overload exists from API level N on; older devices get
                // the plain call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // This task starts every chain it appears in, so progress is set outright to 1
                    // and not incremented.
                    dataProgressBar.setProgress(1, true)
                } else {
                    dataProgressBar.setProgress(1)
                }

                //check for more data to be downloaded, if not then go to main activity
                if (this.position < this.stationList.size) {
                    val nextFavoriteStation = this.stationList.get(this.position)
                    val nextFavoriteStationjson = JSONObject(nextFavoriteStation)
                    // Entries are read as an object under "station" holding "id". Any other shape
                    // throws into the catch below and stops the chain.
                    val nextFavoriteStationId = nextFavoriteStationjson.getJSONObject("station").getString("id")
                    GetFavoritesData(this.activity, nextFavoriteStationId, this.sharedPreferences, this.stationList, this.position + 1).execute()
                } else {
                    this.activity.startActivity(Intent(this.activity, MainActivity::class.java))
                }
            } catch(exception : Exception) {
                Snackbar.make(this.activity.findViewById(R.id.dataProgressBar), "Unable to connect to network",
                    Snackbar.LENGTH_INDEFINITE).show()
            }
        }
    }

    /**
     * Fetches one station by id and parses it like GetLocationData. It saves the station under its
     * own id, fills "curLoc" if that is still blank, adds one step to the progress bar and starts
     * the next favorite.
     */
    class GetFavoritesData(activity: WelcomeActivity, station: String?, preferences: SharedPreferences, stationList: ArrayList<String>, position: Int): AsyncTask<Void, Void, String>() {
        var station = station
        var sharedPreferences = preferences
        var stationList = stationList
        var position = position
        var activity: WelcomeActivity = activity

        override fun doInBackground(vararg params: Void): String? {
            // An empty id is replaced with "slc" before the URL is built.
            if (station == "") {
                this.station = "slc"
            }
            val connection = URL("https://air.utah.gov/phoneApp.php?p=station&id=$station").openConnection() as HttpsURLConnection
            try {
                if (connection.responseCode == HttpsURLConnection.HTTP_OK) {
                    try {
                        val stream = BufferedInputStream(connection.inputStream)
                        val bufferReader = BufferedReader(InputStreamReader(stream))
                        val result = StringBuilder()
                        bufferReader.forEachLine { result.append(it) }
                        return result.toString()

                    } catch (exception: Exception) {
                        Snackbar.make(this.activity.findViewById(R.id.dataProgressBar), "Unable to connect to network",
                            Snackbar.LENGTH_SHORT).show()
                    } finally {
                        connection.disconnect()
                    }
                }
            } catch (exception: Exception) {
                Snackbar.make(this.activity.findViewById(R.id.dataProgressBar), "Unable to connect to network",
                    Snackbar.LENGTH_INDEFINITE).show()

            } finally {
                connection.disconnect()
            }

            return null
        }

        /**
         * Follows the same parsing rules as GetLocationData.onPostExecute; it differs only in the
         * storage keys and the progress step.
         */
        override fun onPostExecute(stationData: String?) {
            super.onPostExecute(stationData)

            val stationJSON = try { JSONObject(stationData) } catch (exception: Exception) {
                Snackbar.make(this.activity.findViewById(R.id.dataProgressBar), "Unable to connect to network",
                    Snackbar.LENGTH_INDEFINITE).show()
                return
            }

            val stationForecast = try {
                Array<Forecast>(size = stationJSON.getJSONArray("forecast").length(), init = {
                    val date = stationJSON.getJSONArray("forecast").getJSONObject(it).getString("date")
                    val dayOfWeek = stationJSON.getJSONArray("forecast").getJSONObject(it).getString("dayOfWeek")
                    val severity = stationJSON.getJSONArray("forecast").getJSONObject(it).getString("severity")
                    val action = stationJSON.getJSONArray("forecast").getJSONObject(it).getString("action")
                    val message = stationJSON.getJSONArray("forecast").getJSONObject(it).getString("message")
                    Forecast(date, dayOfWeek, severity, action, message)
                })
            } catch (exception: Exception) {
                Snackbar.make(this.activity.findViewById(R.id.dataProgressBar), "Unable to connect to network",
                    Snackbar.LENGTH_INDEFINITE).show()
                return
            }
            //JSON consistency validation
            var stationTemperature = 0
            try {
                stationTemperature = stationJSON.getJSONObject("parameters").getInt("temperature")
            } catch (exception: JSONException) {
                //keep default when the temperature is missing or not a number
            } catch (exception: Exception) {
                Snackbar.make(this.activity.findViewById(R.id.dataProgressBar), "Unable to connect to network",
                    Snackbar.LENGTH_INDEFINITE).show()
                return
            }
            //JSON consistency validation
            var stationWindSpeed = 0.0
            try {
                stationWindSpeed = stationJSON.getJSONObject("parameters").getDouble("wind_speed")
            } catch (exception: JSONException) {
                //keep default when the wind speed is missing or not a number
            }
            try {
                val stationID = stationJSON.getJSONArray("station").getJSONObject(0).getString("id")
                val stationWebsiteID = stationJSON.getJSONArray("station").getJSONObject(0).getString("websiteId")
                val stationName = stationJSON.getJSONArray("station").getJSONObject(0).getString("name")
                val stationLabel = stationJSON.getJSONArray("station").getJSONObject(0).getString("label")
                val stationLatitude = stationJSON.getJSONArray("station").getJSONObject(0).getString("latitude")
                val stationLongitude = stationJSON.getJSONArray("station").getJSONObject(0).getString("longitude")
                val stationRegion = stationJSON.getJSONArray("station").getJSONObject(0).getString("region")
                val stationSeasonalParam = stationJSON.getString("seasonalParameter")
                val stationWindDirection = stationJSON.getJSONObject("parameters").getString("wind_dir")
                val stationOzoneValue = stationJSON.getJSONObject("parameters").getJSONObject("ozone").getString("value")
                val stationOzoneUnit = stationJSON.getJSONObject("parameters").getJSONObject("ozone").getString("unit")
                val stationOzoneColor = stationJSON.getJSONObject("parameters").getJSONObject("ozone").getString("color")
                val stationOzoneColorHex = stationJSON.getJSONObject("parameters").getJSONObject("ozone").getString("colorHex")
                val stationOzoneArrow = stationJSON.getJSONObject("parameters").getJSONObject("ozone").getString("arrow")
                val stationOzoneRange = stationJSON.getJSONObject("parameters").getJSONObject("ozone").getString("range")
                val stationPm25Value = stationJSON.getJSONObject("parameters").getJSONObject("pm25").getString("value")
                val stationPm25Color = stationJSON.getJSONObject("parameters").getJSONObject("pm25").getString("color")
                val stationPm25ColorHex = stationJSON.getJSONObject("parameters").getJSONObject("pm25").getString("colorHex")
                val stationPm25Arrow = stationJSON.getJSONObject("parameters").getJSONObject("pm25").getString("arrow")
                val stationPm25Range = stationJSON.getJSONObject("parameters").getJSONObject("pm25").getString("range")
                val stationPollutantArray = arrayOf(
                    Pollutant("ozone", stationOzoneValue, stationOzoneUnit, stationOzoneColor, stationOzoneColorHex, stationOzoneArrow, stationOzoneRange),
                    Pollutant("pm25", stationPm25Value, "\u00B5g/m\u00B3", stationPm25Color, stationPm25ColorHex, stationPm25Arrow, stationPm25Range) )
                //construct station object
                val station = Station(stationID, stationWebsiteID, stationName, stationLabel, stationLatitude, stationLongitude, stationRegion, stationSeasonalParam,
                    Parameters(stationTemperature, stationWindSpeed, stationWindDirection, stationPollutantArray), stationForecast)

                //save station data locally
                val stationEditor = sharedPreferences.edit()
                // The storage key is the id from the response, not the requested id. onCreate
                // looks stations up by the favorite ids, so the two must match for stored data to
                // be found on the next launch.
                stationEditor.putString(station.id, station.jsonString())

                //set current location json if empty
                val curLocString = this.sharedPreferences.getString("curLoc", "")!!
                // getString defaults to "", so a missing key also counts as blank; a "curLoc"
                // already stored by the location task is left as it is.
                if (curLocString.isBlank()) {
                    stationEditor.putString("curLoc", station.jsonString())
                }
                // One commit writes both the station entry and any "curLoc" change.
                stationEditor.commit()

                //increment progression
                val dataProgressBar = this.activity.findViewById<ProgressBar>(R.id.dataProgressBar)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // Incremented, not set, because each favorite adds one step after the first
                    // fetch. Example: with max 3 and progress 1, this makes 2.
                    dataProgressBar.setProgress(dataProgressBar.progress + 1, true)
                } else {
                    dataProgressBar.setProgress(dataProgressBar.progress + 1)
                }


                //check for more data to be downloaded, if not then go to main activity
                if (this.position < this.stationList.size) {
                    // Same chaining rule as in GetLocationData: the entry at position is fetched
                    // next with position + 1 passed on, until position reaches the list size.
                    val nextFavoriteStation = this.stationList.get(this.position)
                    val nextFavoriteStationjson = JSONObject(nextFavoriteStation)
                    val nextFavoriteStationId = nextFavoriteStationjson.getJSONObject("station").getString("id")
                    GetFavoritesData(this.activity, nextFavoriteStationId, this.sharedPreferences, this.stationList, this.position + 1).execute()
                } else {
                    // After the last entry MainActivity opens. Because the activity and list
                    // references are shared, every task in the chain has updated the same bar by
                    // this point.
                    this.activity.startActivity(Intent(this.activity, MainActivity::class.java))
                }
            } catch(exception : Exception) {
                Snackbar.make(this.activity.findViewById(R.id.dataProgressBar), "Unable to connect to network",
                    Snackbar.LENGTH_INDEFINITE).show()

            }
        }
    }
}
