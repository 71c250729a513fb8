package org.calmenix.airquality

import android.Manifest
import android.app.job.JobParameters
import android.app.job.JobService
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.os.AsyncTask
import android.os.Handler
import androidx.core.app.ActivityCompat
import com.google.android.gms.location.LocationServices

/**
 * The job (id 1337) that MainActivity and UtahAirWidget schedule every thirty minutes. It fetches
 * the stored stations again with MainActivity's own tasks, as MainActivity.refresh does, then
 * redraws every widget from what they stored.
 */
class UpdateService : JobService() {
    val PREFS_FILENAME = "org.calmenix.utahair"

    override fun onStartJob(params: JobParameters?): Boolean {
        val prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.getFusedLocationProviderClient(this).lastLocation.addOnCompleteListener { task ->
                update(params, prefs, if (task.isSuccessful) task.result else null)
            }
        } else {
            update(params, prefs, null)
        }
        // The work goes on in the tasks; jobFinished ends it.
        return true
    }

    /**
     * The current-location station when a location is known, then every favorite. The tasks run
     * one after another on AsyncTask's serial executor, each storing its station in onPostExecute.
     */
    private fun update(params: JobParameters?, prefs: SharedPreferences, location: Location?) {
        val tasks = ArrayList<AsyncTask<Void, Void, String>>()
        if (location != null) {
            tasks.add(MainActivity.GetLocationData(location.latitude, location.longitude, prefs, ArrayList(), 0).execute())
        }
        for (id in prefs.getStringSet("favorites", HashSet()) ?: emptySet()) {
            tasks.add(MainActivity.GetData(id, prefs, ArrayList(), 0).execute())
        }
        Thread {
            for (task in tasks) {
                try {
                    task.get()
                } catch (e: Exception) {
                }
            }
            // A task posts its onPostExecute to the main thread before get() returns, so this
            // redraw runs after every station is stored.
            Handler(mainLooper).post {
                val appWidgetManager = AppWidgetManager.getInstance(this)
                for (appWidgetId in appWidgetManager.getAppWidgetIds(ComponentName(this, UtahAirWidget::class.java))) {
                    UtahAirWidget.updateAppWidget(this, appWidgetManager, appWidgetId)
                }
                jobFinished(params, false)
            }
        }.start()
    }

    /**
     * Stopped before the stations were stored: try again.
     */
    override fun onStopJob(params: JobParameters?): Boolean {
        return true
    }
}
