/*
 * Shows air-quality readings for a list of saved stations plus one found from the device location,
 * and keeps them fresh. On create it rebuilds the ordered list of station JSON strings from shared
 * preferences and draws the first entry with updateStation. It then starts an hourly refresh and a
 * periodic background job, and pushes the first station to a paired wearable through the Wearable
 * data layer. refresh reads the last known location and starts a chain of AsyncTasks,
 * GetLocationData and then one GetData per list entry, each downloading one station's JSON and
 * saving it to the same preferences the list is rebuilt from. Those preferences are the shared
 * state: "favorites" holds station ids, each id keys that station's JSON, "curLoc" holds the
 * location station, "defaultLoc" picks the station shown first, and "pollutant" and "UseMetric"
 * choose what is shown and how.
 */
package org.calmenix.airquality

import android.Manifest
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable
import com.google.android.material.navigation.NavigationView
import org.json.JSONException
import org.json.JSONObject
import java.net.URL
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection

/**
 * Acts as its own drawer-item listener, registered in onCreate, so taps on drawer entries arrive
 * at onNavigationItemSelected below.
 */
class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    /**
     * Assigned anew on each refresh call and read only inside refresh.
     */
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Name of the preferences file every part of this class reads and writes; GetData and
     * GetLocationData receive the same SharedPreferences object.
     */
    val PREFS_FILENAME = "org.calmenix.utahair"
    /**
     * Index in stationStringArrayList of the station on screen; updateStation sets it through
     * indexOf, so it is -1 when the drawn string is not in the list.
     */
    private var currentStation = 0;
    /**
     * Station JSON strings in display order: index 0 is drawn at start and sent to the watch. The
     * same list object is handed to the adapter and to the download tasks, so clearing or
     * reordering it here is seen by both.
     */
    private lateinit var stationStringArrayList : ArrayList<String?>
    private lateinit var adapter : FavoritesAdapter
    /**
     * Captured in onCreateOptionsMenu; the pollutant toggle uses it to retitle its item, so it is
     * only valid once the options menu has been created.
     */
    private lateinit var menu: Menu
    private lateinit var favoritesRecyclerView : RecyclerView
    private lateinit var linearLayoutManager: LinearLayoutManager
    lateinit var prefs : SharedPreferences
    /**
     * Main-thread handler that owns the hourly refresh runnable; onDestroy clears it.
     */
    private lateinit var handler: Handler

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        // Must be set before the list build, updateStation and the first refresh below, which all
        // read it.
        prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)
        favoritesRecyclerView = findViewById(R.id.favoritesRecyclerView)
        linearLayoutManager = LinearLayoutManager(this)
        favoritesRecyclerView.layoutManager = linearLayoutManager
        stationStringArrayList = ArrayList()
        // A favorite id with no stored JSON is left out: there is nothing to show for it.
        for (e in prefs.getStringSet("favorites", HashSet()) ?: emptySet()) {
            prefs.getString(e, null)?.let { stationStringArrayList.add(it) }
        }
        // Sorts favorites by region, then label, then name, ignoring case. Each key re-parses the
        // JSON, so every stored entry needs a "station" object holding all three fields.
        stationStringArrayList.sortWith(compareBy(
            { JSONObject(it).getJSONObject("station").getString("region").toLowerCase() },
            { JSONObject(it).getJSONObject("station").getString("label").toLowerCase() },
            { JSONObject(it).getJSONObject("station").getString("name").toLowerCase() } ))
        // The location station is added after sorting so it sits at index 0 ahead of every
        // favorite; an empty string means none is stored.
        if(prefs.contains("curLoc") && prefs.getString("curLoc","")!="") {
            stationStringArrayList.add(0,prefs.getString("curLoc",""))
        }
        // defaultLoc holds either the word "curLoc", which leaves the location station first, or a
        // station id whose stored JSON is looked up and, when found past index 0, moved to the
        // front. Example: list [curLoc, A, B] with defaultLoc naming B's id finds index 2, and the
        // list becomes [B, curLoc, A]. Index 0 is already first, and -1 (not found) leaves the
        // order unchanged.
        if(prefs.contains("defaultLoc") && prefs.getString("defaultLoc","curLoc")!="curLoc") {
            val tempIDIndex=stationStringArrayList.indexOf(prefs.getString(prefs.getString("defaultLoc","curLoc"),""))
            if (tempIDIndex > 0) {
                val tempString = stationStringArrayList[tempIDIndex]
                // remove takes out the first equal string, which is the same entry indexOf found
                // at tempIDIndex.
                stationStringArrayList.remove(tempString)
                stationStringArrayList.add(0,tempString)
            }
        }
        // The adapter shares this list object, so the in-place changes in refresh need only
        // notifyDataSetChanged.
        adapter = FavoritesAdapter(stationStringArrayList,this)
        favoritesRecyclerView.adapter = adapter
        // With no stations at all, the screen keeps its layout defaults.
        if(stationStringArrayList.size>0) {
            updateStation(stationStringArrayList[0]!!)
        }
        val drawerLayout: DrawerLayout = findViewById(R.id.drawer_layout)
        val navView: NavigationView = findViewById(R.id.nav_view)
        // syncState after adding the listener makes the toolbar icon match the drawer's current
        // open or closed state.
        val toggle = ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawerLayout.addDrawerListener(toggle)
        toggle.syncState()
        navView.setNavigationItemSelectedListener(this)
        // handler and adapter must both exist before run.run() below, because the first pass calls
        // refresh at once, and refresh calls adapter.notifyDataSetChanged while the runnable posts
        // through handler.
        handler = Handler()
        // Refresh now and then once an hour
        val run = object : Runnable {
            override fun run() {
                if (isConnectedToNetwork(this@MainActivity)==true) {
                    refresh()
                }
                // The runnable re-posts itself every 3,600,000 ms (one hour) even when offline, so
                // the cycle continues once the network returns. onDestroy removes it.
                handler.postDelayed(this, 3600000)
            }
        }
        // Runs the first pass synchronously on the main thread, so onCreate already triggers a
        // refresh when a network is present.
        run.run()
        // Background job served by UpdateService. Its id is fixed, so each launch's schedule call
        // replaces the job already scheduled with that id instead of adding another.
        val scheduler = applicationContext.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        val serviceName = ComponentName(this, UpdateService::class.java)
            val myJobBuilder = JobInfo.Builder(1337, serviceName).apply {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // On API 26 and up the job runs once per 30-minute period, inside a 15-minute
                    // flex window at the end of it, and waits while the battery is low; that
                    // battery constraint exists only from API 26, hence the split.
                    setPeriodic(TimeUnit.MINUTES.toMillis(30), TimeUnit.MINUTES.toMillis(15))
                    setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    setRequiresBatteryNotLow(true)
                } else {
                    setPeriodic(TimeUnit.MINUTES.toMillis(30))
                    setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                }
                // A failed run is retried after 10,000 ms, with the delay growing linearly on each
                // retry; setPersisted keeps the job scheduled across reboots.
                setBackoffCriteria(10000, JobInfo.BACKOFF_POLICY_LINEAR)
                setPersisted(true)
            }
        scheduler.schedule(myJobBuilder.build())
        // Sends the first station's JSON to the wearable data layer under the path "/station";
        // setUrgent asks for the item to sync without delay. Success and failure are only logged.
        if (stationStringArrayList.size > 0 && stationStringArrayList[0] !== null) {
            val putDataTask = Wearable.getDataClient(applicationContext).putDataItem(PutDataMapRequest.create("/station").apply {
                dataMap.putString("org.calmenix.utahair.station", stationStringArrayList[0])
            }.asPutDataRequest().setUrgent())
            putDataTask.addOnSuccessListener {
                    dataItem -> Log.d("TAG", "Sending station _ID was successful: $dataItem")
            }
            putDataTask.addOnFailureListener {e ->
                Log.e("TAG", "Sending station _ID failed didn't work: ", e)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Resends the first station whenever the activity returns to the foreground, so the watch
        // follows the list order after changes made in other screens.
        if (stationStringArrayList.size > 0 && stationStringArrayList[0] !== null) {
            val putDataTask = Wearable.getDataClient(applicationContext).putDataItem(PutDataMapRequest.create("/station").apply {
                dataMap.putString("org.calmenix.utahair.station", stationStringArrayList[0])
            }.asPutDataRequest().setUrgent())
            putDataTask.addOnSuccessListener {
                    dataItem -> Log.d("TAG", "Sending station _ID was successful: $dataItem")
            }
            putDataTask.addOnFailureListener {e ->
                Log.e("TAG", "Sending station _ID failed didn't work: ", e)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removing all callbacks stops the hourly runnable, which otherwise re-posts itself
        // without end and keeps this activity referenced.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onBackPressed() {
        val drawerLayout: DrawerLayout = findViewById(R.id.drawer_layout)
        // Back closes an open drawer first; otherwise finishAffinity ends this activity together
        // with the activities below it in the task that share its affinity, instead of returning
        // to them.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
        } else {
            finishAffinity()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Kept so onOptionsItemSelected can change the pollutant item's title.
        this.menu=menu
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    /**
     * Only coarse location is checked; refresh skips the location lookup entirely when it is not
     * granted.
     */
    private fun checkPermissions(): Boolean {
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return true
        }else{
            return false
        }
    }

    /**
     * Draws one station's JSON string onto the main screen and records its list position. It
     * expects a "station" object with label and name, a "forecast" array, "seasonalParameter" and
     * a "parameters" object holding a "pollutants" array; a missing required key makes a JSON
     * getter throw to the caller.
     */
    fun updateStation(stationInput : String) {
        // indexOf compares string contents, so a string equal to a list entry gives that entry's
        // index, and anything else gives -1.
        currentStation = stationStringArrayList.indexOf(stationInput)
        val dataIn = JSONObject(stationInput)
        val pollutantValueTextView = findViewById<TextView>(R.id.pollutantValueTextView)
        val pollutantRangeTextView = findViewById<TextView>(R.id.pollutantRangeTextView)
        val messageTextView = findViewById<TextView>(R.id.messageTextView)
        val includeForecastView = findViewById<View>(R.id.includeForecastView)
        val temperatureTextView = findViewById<TextView>(R.id.temperatureTextView)
        val windTextView = findViewById<TextView>(R.id.windTextView)
        val windArrowImageView = findViewById<ImageView>(R.id.arrowImageView)
        val lastUpdatedTextView = findViewById<TextView>(R.id.lastUpdatedTextView)
        val pollutantTypeTextView = findViewById<TextView>(R.id.pollutantTypeTextView)
        val locationTextView = findViewById<TextView>(R.id.locationTextView)
        val currentTextView = findViewById<TextView>(R.id.currentTextView)
        locationTextView.text = dataIn.getJSONObject("station").getString("label") + " - " + dataIn.getJSONObject("station").getString("name")
        // The header shows "label - name" while this view shows the name alone.
        currentTextView.text = dataIn.getJSONObject("station").getString("name")

        // Three cases for the forecast area: no forecast days hides it and the message; an empty
        // first-day message hides only the message; otherwise the message shows and scrolls when
        // long.
        if (dataIn.getJSONArray("forecast").length() < 1) {
            includeForecastView.visibility = View.GONE
            messageTextView.visibility = View.GONE
        } else if (dataIn.getJSONArray("forecast").getJSONObject(0).getString("message").equals("")) {
            messageTextView.visibility = View.GONE
            includeForecastView.visibility = View.VISIBLE
        }else{
            messageTextView.visibility = View.VISIBLE
            includeForecastView.visibility = View.VISIBLE
            messageTextView.text = dataIn.getJSONArray("forecast").getJSONObject(0).getString("message")
            messageTextView.movementMethod = ScrollingMovementMethod()
        }
        // The user's stored pollutant choice wins; with none stored, the station's
        // seasonalParameter picks which pollutant is shown.
        val pref = prefs.getString("pollutant", dataIn.getString("seasonalParameter"))
        // Scans the pollutant entries for the one whose type equals pref. With no match, the
        // value, range, type and arrow views keep whatever they showed before.
        for(i in 0..dataIn.getJSONObject("parameters").getJSONArray("pollutants").length() - 1) {
            if (dataIn.getJSONObject("parameters").getJSONArray("pollutants").getJSONObject(i).getString("type") == pref) {
                // pref is non-null here because it just matched a type string; capitalize
                // upper-cases only the first letter, e.g. "ozone" shows as "Ozone".
                pollutantTypeTextView.text = pref!!.capitalize()
                pollutantValueTextView.text = dataIn.getJSONObject("parameters").getJSONArray("pollutants").getJSONObject(i).getString("value") + dataIn.getJSONObject("parameters").getJSONArray("pollutants").getJSONObject(i).getString("unit")
                // colorHex is stored without the leading hash, so one is prefixed: "FFFFFF"
                // becomes "#FFFFFF", white. Value and range share this color.
                pollutantValueTextView.setTextColor(Color.parseColor("#" + dataIn.getJSONObject("parameters").getJSONArray("pollutants").getJSONObject(i).getString("colorHex")))
                pollutantRangeTextView.text = dataIn.getJSONObject("parameters").getJSONArray("pollutants").getJSONObject(i).getString("range")
                pollutantRangeTextView.setTextColor(Color.parseColor("#" + dataIn.getJSONObject("parameters").getJSONArray("pollutants").getJSONObject(i).getString("colorHex")))
                // The arrow shows this pollutant's trend: only "up_red" and "down_green" have
                // their own images, and any other value gets the gray unchanged arrow.
                when (dataIn.getJSONObject("parameters").getJSONArray("pollutants").getJSONObject(i).getString("arrow")) {
                    "up_red" -> windArrowImageView.setImageResource(R.drawable.trendarrow_up_red)
                    "down_green" -> windArrowImageView.setImageResource(R.drawable.trendarrow_down_green)
                    else -> windArrowImageView.setImageResource(R.drawable.trendarrow_unchange_gray)
                }
            }
        }
        // The time shown is when the screen was drawn, not a time taken from the data. Both
        // branches use the same 12-hour pattern with AM/PM, because java.time needs API 26.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            lastUpdatedTextView.text = LocalDateTime.now().format(DateTimeFormatter.ofPattern("MM/dd/yyyy hh:mm a"))
        } else {
            val sdf = SimpleDateFormat("MM/dd/yyyy hh:mm a")
            lastUpdatedTextView.text = sdf.format(Date())
        }

        // These defaults show on the imperial path when a reading is missing or not numeric,
        // because each failed read is caught and skipped.
        var temp = "NA° F"
        var wind = "NA"
        // With no stored setting, UseMetric reads as false and imperial units are used.
        if(prefs.getBoolean("UseMetric",false) == false) {
            try{
                temp = dataIn.getJSONObject("parameters").getInt("temperature").toString() + "° F"
            }catch(e : Exception){
            }
            try{
                wind = dataIn.getJSONObject("parameters").getDouble("wind_speed").toString() + " mph " + dataIn.getJSONObject("parameters").getString("wind_dir")
            }catch(e : Exception){
            }
        }else{
            // Metric converts Fahrenheit to Celsius as (F - 32) * 5 / 9, e.g. 77 F gives 45 * 5 /
            // 9 = 25.00° C; a failed read leaves 0.0 and shows 0.00° C.
            var tempCelsius = 0.0
            try{
                tempCelsius = ((dataIn.getJSONObject("parameters").getDouble("temperature")-32) * 5) / 9
            }catch(e : Exception){
            }
            temp = String.format("%.2f",tempCelsius) + "° C"
            // Miles per hour times 1.609344 gives km/h, e.g. 10 mph shows 16.09 kph; as with
            // temperature, a failed read shows 0.00.
            var windKph = 0.0
            try{
                windKph = dataIn.getJSONObject("parameters").getDouble("wind_speed") * 1.609344
            }catch(e : Exception){
            }
            wind = String.format("%.2f",windKph) + " kph " + dataIn.getJSONObject("parameters").getString("wind_dir")
        }
        temperatureTextView.text=temp
        windTextView.text=wind

        // Fills three day columns from forecast entries 0, 1 and 2 whenever at least one entry
        // exists.
        if (dataIn.getJSONArray("forecast").length() > 0) {
            val dayOneTextView = findViewById<TextView>(R.id.dayOneTextView)
            val dayOneForecastTextView = findViewById<TextView>(R.id.dayOneForcastTextView)
            val dayOneActionImageView = findViewById<ImageView>(R.id.dayOneActionImageView)
            val dayOneActionTextView = findViewById<TextView>(R.id.dayOneActionTextView)
            val dayTwoTextView = findViewById<TextView>(R.id.dayTwoTextView)
            val dayTwoForecastTextView = findViewById<TextView>(R.id.dayTwoForcastTextView)
            val dayTwoActionImageView = findViewById<ImageView>(R.id.dayTwoActionImageView)
            val dayTwoActionTextView = findViewById<TextView>(R.id.dayTwoActionTextView)
            val dayThreeTextView = findViewById<TextView>(R.id.dayThreeTextView)
            val dayThreeForecastTextView = findViewById<TextView>(R.id.dayThreeForecastTextView)
            val dayThreeActionImageView = findViewById<ImageView>(R.id.dayThreeActionImageView)
            val dayThreeActionTextView = findViewById<TextView>(R.id.dayThreeActionTextView)
            dayOneTextView.text = dataIn.getJSONArray("forecast").getJSONObject(0).getString("dayOfWeek")
            dayTwoTextView.text = dataIn.getJSONArray("forecast").getJSONObject(1).getString("dayOfWeek")
            dayThreeTextView.text = dataIn.getJSONArray("forecast").getJSONObject(2).getString("dayOfWeek")
            dayOneForecastTextView.text = dataIn.getJSONArray("forecast").getJSONObject(0).getString("severity")
            // Each severity label picks a background: Good and Moderate get black text, the other
            // listed labels white, and any label not listed falls to the maroon background with
            // white text.
            when (dataIn.getJSONArray("forecast").getJSONObject(0).getString("severity")) {
                "Good" -> {
                    dayOneForecastTextView.setBackgroundResource(R.drawable.background_layer_green)
                    dayOneForecastTextView.setTextColor(Color.BLACK)
                }
                "Moderate" -> {
                    dayOneForecastTextView.setBackgroundResource(R.drawable.background_layer_yellow)
                    dayOneForecastTextView.setTextColor(Color.BLACK)
                }
                "Unhealthy for Sensitive Groups" -> {
                    dayOneForecastTextView.setBackgroundResource(R.drawable.background_layer_orange)
                    dayOneForecastTextView.setTextColor(Color.WHITE)
                }
                "Unhealthy" -> {
                    dayOneForecastTextView.setBackgroundResource(R.drawable.background_layer_red)
                    dayOneForecastTextView.setTextColor(Color.WHITE)
                }
                "Very Unhealthy" -> {
                    dayOneForecastTextView.setBackgroundResource(R.drawable.background_layer_purple)
                    dayOneForecastTextView.setTextColor(Color.WHITE)
                }
                else -> {
                    dayOneForecastTextView.setBackgroundResource(R.drawable.background_layer_maroon)
                    dayOneForecastTextView.setTextColor(Color.WHITE)
                }
            }
            dayTwoForecastTextView.text = dataIn.getJSONArray("forecast").getJSONObject(1).getString("severity")
            when (dataIn.getJSONArray("forecast").getJSONObject(1).getString("severity")) {
                "Good" -> {
                    dayTwoForecastTextView.setBackgroundResource(R.drawable.background_layer_green)
                    dayTwoForecastTextView.setTextColor(Color.BLACK)
                }
                "Moderate" -> {
                    dayTwoForecastTextView.setBackgroundResource(R.drawable.background_layer_yellow)
                    dayTwoForecastTextView.setTextColor(Color.BLACK)
                }
                "Unhealthy for Sensitive Groups" -> {
                    dayTwoForecastTextView.setBackgroundResource(R.drawable.background_layer_orange)
                    dayTwoForecastTextView.setTextColor(Color.WHITE)
                }
                "Unhealthy" -> {
                    dayTwoForecastTextView.setBackgroundResource(R.drawable.background_layer_red)
                    dayTwoForecastTextView.setTextColor(Color.WHITE)
                }
                "Very Unhealthy" -> {
                    dayTwoForecastTextView.setBackgroundResource(R.drawable.background_layer_purple)
                    dayTwoForecastTextView.setTextColor(Color.WHITE)
                }
                else -> {
                    dayTwoForecastTextView.setBackgroundResource(R.drawable.background_layer_maroon)
                    dayTwoForecastTextView.setTextColor(Color.WHITE)
                }
            }
            dayThreeForecastTextView.text = dataIn.getJSONArray("forecast").getJSONObject(2).getString("severity")
            when (dataIn.getJSONArray("forecast").getJSONObject(2).getString("severity")) {
                "Good" -> {
                    dayThreeForecastTextView.setBackgroundResource(R.drawable.background_layer_green)
                    dayThreeForecastTextView.setTextColor(Color.BLACK)
                }
                "Moderate" -> {
                    dayThreeForecastTextView.setBackgroundResource(R.drawable.background_layer_yellow)
                    dayThreeForecastTextView.setTextColor(Color.BLACK)
                }
                "Unhealthy for Sensitive Groups" -> {
                    dayThreeForecastTextView.setBackgroundResource(R.drawable.background_layer_orange)
                    dayThreeForecastTextView.setTextColor(Color.WHITE)
                }
                "Unhealthy" -> {
                    dayThreeForecastTextView.setBackgroundResource(R.drawable.background_layer_red)
                    dayThreeForecastTextView.setTextColor(Color.WHITE)
                }
                "Very Unhealthy" -> {
                    dayThreeForecastTextView.setBackgroundResource(R.drawable.background_layer_purple)
                    dayThreeForecastTextView.setTextColor(Color.WHITE)
                }
                else -> {
                    dayThreeForecastTextView.setBackgroundResource(R.drawable.background_layer_maroon)
                    dayThreeForecastTextView.setTextColor(Color.WHITE)
                }
            }
            // Action icons: "Unrestricted" and "Voluntary" have their own images, and any other
            // text shows the mandatory image.
            dayOneActionTextView.text = dataIn.getJSONArray("forecast").getJSONObject(0).getString("action")
            when (dataIn.getJSONArray("forecast").getJSONObject(0).getString("action")) {
                "Unrestricted" -> dayOneActionImageView.setImageResource(R.drawable.unrestricted)
                "Voluntary" -> dayOneActionImageView.setImageResource(R.drawable.voluntary)
                else -> dayOneActionImageView.setImageResource(R.drawable.mandatory)
            }
            dayTwoActionTextView.text = dataIn.getJSONArray("forecast").getJSONObject(1).getString("action")
            when (dataIn.getJSONArray("forecast").getJSONObject(1).getString("action")) {
                "Unrestricted" -> dayTwoActionImageView.setImageResource(R.drawable.unrestricted)
                "Voluntary" -> dayTwoActionImageView.setImageResource(R.drawable.voluntary)
                else -> dayTwoActionImageView.setImageResource(R.drawable.mandatory)
            }
            dayThreeActionTextView.text = dataIn.getJSONArray("forecast").getJSONObject(2).getString("action")
            when (dataIn.getJSONArray("forecast").getJSONObject(2).getString("action")) {
                "Unrestricted" -> dayThreeActionImageView.setImageResource(R.drawable.unrestricted)
                "Voluntary" -> dayThreeActionImageView.setImageResource(R.drawable.voluntary)
                else -> dayThreeActionImageView.setImageResource(R.drawable.mandatory)
            }
        }
    }

    /**
     * Returns true when an item is handled; only the pollutant toggle and trend charts can return
     * false, when redrawing or reading the current station throws.
     */
    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        R.id.action_refresh -> {
            // A refresh starts only with a network, but an offline tap is still reported as
            // handled.
            if(isConnectedToNetwork(this@MainActivity)==true) {
                refresh()
            }
            true
        }
        R.id.action_polutant_select -> {
            val item: MenuItem = menu.findItem(R.id.action_polutant_select)
            // Flips between "pm25" and "ozone": any stored value other than "pm25", including
            // none, switches to "pm25". The title follows the value just stored.
            if(prefs.getString("pollutant", "")=="pm25") {
                val editor = prefs.edit()
                editor.putString("pollutant", "ozone")
                // apply writes to disk later but updates the in-memory preferences at once, so the
                // updateStation call below already reads the new pollutant.
                editor.apply()
                item.setTitle(R.string.menu_ozone)
            }else{
                val editor = prefs.edit()
                editor.putString("pollutant", "pm25")
                editor.apply()
                item.setTitle(R.string.menu_pm)
            }
            try {
                // Redraws the current station with the new choice; an empty list or a
                // currentStation of -1 throws, and the item then reports false.
                updateStation(stationStringArrayList[currentStation]!!)
                true
            }catch (e : Exception){
                false
            }
        }
        R.id.action_favorites -> {
            startActivity(Intent(this, FavoritesLoadingActivity::class.java))
            true
        }
        R.id.action_trend_charts -> {
            val myIntent = Intent(this, TrendChartsActivity::class.java)
            try {
                // The trend screen receives the station's websiteId as the "websiteID" extra; a
                // missing field or a bad index skips the launch and returns false.
                myIntent.putExtra("websiteID", JSONObject(stationStringArrayList[currentStation]).getJSONObject("station").getString("websiteId"))
                startActivity(myIntent)
                true
            }catch (e : Exception){
                false
            }
        }
        R.id.action_legend -> {
            startActivity(Intent(this, LegendActivity::class.java))
            true
        }
        R.id.action_settings -> {
            startActivity(Intent(this, SettingsActivity::class.java))
            true
        }
        R.id.action_about -> {
            startActivity(Intent(this, AboutActivity::class.java))
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    /**
     * Starts downloading fresh data for the location station and every listed station, then
     * rebuilds the list from preferences and redraws. The location callback and download chain
     * finish after this method returns, so this rebuild draws what preferences held at call time;
     * the tasks only write preferences, so fresh data appear on a later refresh or onCreate.
     */
    fun refresh() {
        if (checkPermissions()) {
            var lat = 0.0
            var lon = 0.0
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
            // lastLocation gives the cached fix, which can be null when none is known, so null is
            // handled like a failed task.
            fusedLocationClient.lastLocation.addOnCompleteListener(object : OnCompleteListener<Location> {
                override fun onComplete(task: Task<Location>) {
                    if (task.isSuccessful && task.result != null) {
                        val tempLocation = task.result
                        lat = tempLocation!!.latitude
                        lon = tempLocation.longitude
                        // With a location, the chain starts at the location station and then
                        // fetches list entries from position 0 onward.
                        GetLocationData(lat, lon, prefs, stationStringArrayList,0).execute()
                    } else {
                        // Without a location, the station on screen is fetched first and the same
                        // chain then walks the list from position 0. The list is read when this
                        // callback runs, which is after the rebuild below.
                        if (stationStringArrayList.size > 0) {
                            GetData(JSONObject(stationStringArrayList[currentStation]).getJSONObject("station").getString("id"), prefs, stationStringArrayList,0).execute()
                        }
                    }
                }
            })
        }
        // This repeats the rebuild from onCreate, leaving out a favorite id with no stored JSON
        // as it does.
        stationStringArrayList.clear()
        for (e in prefs.getStringSet("favorites", HashSet()) ?: emptySet()) {
            prefs.getString(e, null)?.let { stationStringArrayList.add(it) }
        }
        stationStringArrayList.sortWith(compareBy(
            { JSONObject(it).getJSONObject("station").getString("region").toLowerCase() },
            { JSONObject(it).getJSONObject("station").getString("label").toLowerCase() },
            { JSONObject(it).getJSONObject("station").getString("name").toLowerCase() } ))
        if(prefs.contains("curLoc") && prefs.getString("curLoc","")!="") {
            stationStringArrayList.add(0,prefs.getString("curLoc",""))
        }
        if(prefs.contains("defaultLoc") && prefs.getString("defaultLoc","curLoc")!="curLoc") {
            val tempIDIndex=stationStringArrayList.indexOf(prefs.getString(prefs.getString("defaultLoc","curLoc"),""))
            if (tempIDIndex > 0) {
                val tempString = stationStringArrayList[tempIDIndex]
                stationStringArrayList.remove(tempString)
                stationStringArrayList.add(0,tempString)
            }
        }
        // Same list object as the adapter's, so notifying is enough for the favorites view to pick
        // up the rebuilt contents.
        adapter.notifyDataSetChanged()
        if(stationStringArrayList.size>0) {
            var station : String?
            try {
                station = stationStringArrayList[currentStation]
            }catch (e : Exception){
                station = stationStringArrayList[0]
            }
            updateStation(station!!)
        }
    }
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Drawer items have no actions of their own here: every tap just closes the drawer and
        // counts as handled.
        val drawerLayout: DrawerLayout = findViewById(R.id.drawer_layout)
        drawerLayout.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Downloads the station nearest a coordinate on a background thread and, on the main thread,
     * saves it under "curLoc" and starts the GetData chain at position. It holds the activity's
     * own list, so it sees later changes to it.
     */
    class GetLocationData (val latitude: Double, var longitude: Double, preferences: SharedPreferences, var stationList: java.util.ArrayList<String?>, var position: Int) : AsyncTask<Void, Void, String>(){
        var sharedPreferences: SharedPreferences = preferences

        /**
         * Runs off the main thread and returns the body as one string, or null on a non-200 status
         * or any I/O error.
         */
        override fun doInBackground(vararg params: Void?): String? {
            val url = URL("https://air.utah.gov/phoneApp.php?p=gps&lat=$latitude&long=$longitude")
            val connection = url.openConnection() as HttpsURLConnection
            try {
                if(connection.responseCode == HttpsURLConnection.HTTP_OK){
                    try{
                        val responseReader = connection.inputStream.bufferedReader()
                        val response = StringBuilder()

                        // forEachLine drops line breaks, so a multi-line body is joined without
                        // them; JSON parsing is not affected.
                        responseReader.forEachLine { response.append(it) }
                        return response.toString()
                    }catch( e : java.lang.Exception) {
                        e.printStackTrace()
                    }finally{
                        connection.disconnect()
                    }
                }
            }catch(e: Exception){
                e.printStackTrace()
            }finally{
                connection.disconnect()
            }
            return null
        }

        /**
         * Runs on the main thread. A null result or a missing required field throws into the outer
         * catch, which skips both the save and the next GetData, so the chain ends here.
         */
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            try {
                val o = JSONObject(result)
                // Always two pollutants in fixed order, ozone then pm25; ozone takes its unit from
                // the response while pm25 uses a fixed unit string.
                val pollutants : Array<Pollutant> = Array<Pollutant>(2) {i ->
                    when (i) {
                        0 -> Pollutant(
                            "ozone",
                            o.getJSONObject("parameters").getJSONObject("ozone").getString("value"),
                            o.getJSONObject("parameters").getJSONObject("ozone").getString("unit"),
                            o.getJSONObject("parameters").getJSONObject("ozone").getString("color"),
                            o.getJSONObject("parameters").getJSONObject("ozone").getString("colorHex"),
                            o.getJSONObject("parameters").getJSONObject("ozone").getString("arrow"),
                            o.getJSONObject("parameters").getJSONObject("ozone").getString("range")
                        )
                        else -> Pollutant(
                            "pm25",
                            o.getJSONObject("parameters").getJSONObject("pm25").getString("value"),
                            "\u00B5g/m\u00B3",
                            o.getJSONObject("parameters").getJSONObject("pm25").getString("color"),
                            o.getJSONObject("parameters").getJSONObject("pm25").getString("colorHex"),
                            o.getJSONObject("parameters").getJSONObject("pm25").getString("arrow"),
                            o.getJSONObject("parameters").getJSONObject("pm25").getString("range")
                        )
                    }
                }
                // Temperature and wind speed are optional: a missing or non-numeric value leaves 0
                // and 0.0.
                var temperature = 0
                try {
                    temperature = o.getJSONObject("parameters").getInt("temperature")
                }catch (ex : JSONException){
                }
                var windSpeed = 0.0
                try {
                    windSpeed = o.getJSONObject("parameters").getDouble("wind_speed")
                }catch(ex : JSONException){
                }
                val parameters = Parameters(
                    temperature,
                    windSpeed,
                    o.getJSONObject("parameters").getString("wind_dir"),
                    pollutants
                )
                // One Forecast per response entry; each entry needs all five fields, or the whole
                // save is skipped.
                val forecast : Array<Forecast> = Array<Forecast>(o.getJSONArray("forecast").length()){i ->
                    Forecast(
                        o.getJSONArray("forecast").getJSONObject(i).getString("date"),
                        o.getJSONArray("forecast").getJSONObject(i).getString("dayOfWeek"),
                        o.getJSONArray("forecast").getJSONObject(i).getString("severity"),
                        o.getJSONArray("forecast").getJSONObject(i).getString("action"),
                        o.getJSONArray("forecast").getJSONObject(i).getString("message")
                    )
                }
                // Station fields come from the first element of the response's "station" array,
                // while seasonalParameter is read from the top level.
                val stnInfo = Station(
                    o.getJSONArray("station").getJSONObject(0).getString("id"),
                    o.getJSONArray("station").getJSONObject(0).getString("websiteId"),
                    o.getJSONArray("station").getJSONObject(0).getString("name"),
                    o.getJSONArray("station").getJSONObject(0).getString("label"),
                    o.getJSONArray("station").getJSONObject(0).getString("latitude"),
                    o.getJSONArray("station").getJSONObject(0).getString("longitude"),
                    o.getJSONArray("station").getJSONObject(0).getString("region"),
                    o.getString("seasonalParameter"),
                    parameters,
                    forecast
                )
                val editor: SharedPreferences.Editor = sharedPreferences.edit()
                // commit writes synchronously, so the saved JSON is on disk before the next task
                // in the chain starts.
                editor.putString("curLoc", stnInfo.jsonString())
                editor.commit()
                // The chain step: while position is inside the list, fetch the station at that
                // index and pass position + 1, so a list of 3 gives fetches for indexes 0, 1 and 2
                // and stops at 3. Tasks run one after another because each starts the next only
                // after its own save.
                if (position < stationList.size) {
                    val station =
                        JSONObject(stationList[position]).getJSONObject("station").getString("id")
                    GetData(station,sharedPreferences,stationList,position + 1).execute()
                }
            }catch(e : Exception){
            }
        }
    }

    /**
     * Downloads one station by id, saves its JSON under that station's id and then continues the
     * chain with the next list entry, in the same way as GetLocationData.
     */
    class GetData (var station: String?, preferences: SharedPreferences, var stationList: java.util.ArrayList<String?>, var position: Int) : AsyncTask<Void, Void, String>() {
        var sharedPreferences: SharedPreferences = preferences

        override fun doInBackground(vararg params: Void?): String? {
            // An empty id is replaced with "slc" before the query is built.
            if(station=="") {
                station = "slc"
            }
            val url = URL("https://air.utah.gov/phoneApp.php?p=station&id=$station")
            val connection = url.openConnection() as HttpsURLConnection
            try {
                if(connection.responseCode == HttpsURLConnection.HTTP_OK){
                    try{
                        val responseReader = connection.inputStream.bufferedReader()
                        val response = StringBuilder()

                        responseReader.forEachLine { response.append(it) }
                        return response.toString()
                    }catch( e : java.lang.Exception) {
                        e.printStackTrace()
                    }finally{
                        connection.disconnect()
                    }
                }
            }catch(e: Exception){
                e.printStackTrace()
            }finally{
                connection.disconnect()
            }
            return null
        }

        /**
         * As in GetLocationData, a null result ends the chain here; other gaps are filled with
         * defaults so that a save still happens.
         */
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            try {
                val o = JSONObject(result)
                // Forecast days are optional here: any error leaves an empty array.
                var forecast: Array<Forecast> = emptyArray()
                try {
                    forecast = Array<Forecast>(o.getJSONArray("forecast").length()) { i ->
                        Forecast(
                            o.getJSONArray("forecast").getJSONObject(i).getString("date"),
                            o.getJSONArray("forecast").getJSONObject(i).getString("dayOfWeek"),
                            o.getJSONArray("forecast").getJSONObject(i).getString("severity"),
                            o.getJSONArray("forecast").getJSONObject(i).getString("action"),
                            o.getJSONArray("forecast").getJSONObject(i).getString("message")
                        )
                    }
                } catch (e: Exception) {
                }
                var temperature = 0
                try {
                    temperature = o.getJSONObject("parameters").getInt("temperature")
                }catch (ex : JSONException){
                }
                var windSpeed = 0.0
                try {
                    windSpeed = o.getJSONObject("parameters").getDouble("wind_speed")
                }catch(ex : JSONException){
                }
                // Any missing station or parameter field falls back to a placeholder station
                val stnInfo = try {
                    // The pollutants, wind direction and station fields are required on this path;
                    // any missing one switches to the placeholder below, which keeps the parsed
                    // temperature, wind speed and forecast.
                    val pollutants = Array<Pollutant>(2) { i ->
                        when (i) {
                            0 -> Pollutant(
                                "ozone",
                                o.getJSONObject("parameters").getJSONObject("ozone").getString("value"),
                                o.getJSONObject("parameters").getJSONObject("ozone").getString("unit"),
                                o.getJSONObject("parameters").getJSONObject("ozone").getString("color"),
                                o.getJSONObject("parameters").getJSONObject("ozone").getString("colorHex"),
                                o.getJSONObject("parameters").getJSONObject("ozone").getString("arrow"),
                                o.getJSONObject("parameters").getJSONObject("ozone").getString("range")
                            )
                            else -> Pollutant(
                                "pm25",
                                o.getJSONObject("parameters").getJSONObject("pm25").getString("value"),
                                "\u00B5g/m\u00B3",
                                o.getJSONObject("parameters").getJSONObject("pm25").getString("color"),
                                o.getJSONObject("parameters").getJSONObject("pm25").getString("colorHex"),
                                o.getJSONObject("parameters").getJSONObject("pm25").getString("arrow"),
                                o.getJSONObject("parameters").getJSONObject("pm25").getString("range")
                            )
                        }
                    }
                    val parameters = Parameters(
                        temperature,
                        windSpeed,
                        o.getJSONObject("parameters").getString("wind_dir"),
                        pollutants
                    )
                    Station(
                        o.getJSONArray("station").getJSONObject(0).getString("id"),
                        o.getJSONArray("station").getJSONObject(0).getString("websiteId"),
                        o.getJSONArray("station").getJSONObject(0).getString("name"),
                        o.getJSONArray("station").getJSONObject(0).getString("label"),
                        o.getJSONArray("station").getJSONObject(0).getString("latitude"),
                        o.getJSONArray("station").getJSONObject(0).getString("longitude"),
                        o.getJSONArray("station").getJSONObject(0).getString("region"),
                        o.getString("seasonalParameter"),
                        parameters,
                        forecast
                    )
                }catch(e : Exception){
                    // Placeholder readings are zero with colorHex "FFFFFF" and an empty arrow and
                    // range; updateStation's arrow switch maps the empty arrow to the gray image.
                    val pollutants = Array<Pollutant>(2) { i ->
                        when (i) {
                            0 -> Pollutant(
                                "ozone",
                                "0.000",
                                "ppm",
                                "0,0,0",
                                "FFFFFF",
                                "",
                                ""
                            )
                            else -> Pollutant(
                                "pm25",
                                "0",
                                "\u00B5g/m\u00B3",
                                "0,0,0",
                                "FFFFFF",
                                "",
                                ""
                            )
                        }
                    }
                    val parameters = Parameters(
                        temperature,
                        windSpeed,
                        "N",
                        pollutants
                    )
                    Station(
                        "slc",
                        "slc",
                        "Salt Lake County",
                        "Hawthorn",
                        "0.000",
                        "0.000",
                        "Wastatch",
                        "ozone",
                        parameters,
                        forecast
                    )
                }
                val editor: SharedPreferences.Editor = sharedPreferences.edit()
                // The key is the id parsed from the response, or "slc" for the placeholder, so a
                // failed parse is stored under "slc" rather than under the requested id.
                editor.putString(stnInfo.id, stnInfo.jsonString())
                editor.commit()
                // Same chain step as in GetLocationData: continue with the list entry at position,
                // if any.
                if (position < stationList.size) {
                    val station =
                        JSONObject(stationList[position]).getJSONObject("station").getString("id")
                    GetData(station,sharedPreferences,stationList,position + 1).execute()
                }
            }catch(e : Exception){
            }
        }
    }
}
