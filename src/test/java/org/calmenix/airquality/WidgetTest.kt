/*
 * Robolectric tests for the UtahAirWidget provider and UpdateService place a widget through the
 * shadow AppWidgetManager and read its text, condition image and buttons back by view id. What the
 * widget shows depends on the preferences seeded through Host (curLoc, defaultLoc, pollutant,
 * favorites) and on whether coarse location is granted. The update test places a widget first,
 * then runs the job and rereads the same widget to see it redrawn.
 */
package org.calmenix.airquality

import android.Manifest
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.appwidget.AppWidgetManager
import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/** Jobs 10 (home-screen widget) and 11 (background update). */
@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    /**
     * This is a getter, so every use asks AppWidgetManager for its shadow again.
     */
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(Host.app))

    /**
     * Creates a widget id and has the provider draw it, so each call gives a new widget drawn from
     * the current preferences and permission.
     */
    private fun place(): Int = widgets.createWidget(UtahAirWidget::class.java, R.layout.utah_air_widget)

    /**
     * Reads the view built from the widget's latest RemoteViews, so later updates show on the next
     * call.
     */
    private fun text(widget: Int, id: Int) = widgets.getViewFor(widget).findViewById<TextView>(id).text.toString()

    private fun granted() = shadowOf(Host.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)

    @Test
    fun showsCurrentLocationAndSchedulesTheUpdateJob() {
        granted()
        Host.store("slc")
        Host.prefs.edit().putString("curLoc", Host.prefs.getString("slc", null)).commit()
        val widget = place()
        assertEquals("Salt Lake County", text(widget, R.id.widgetLocationTextView))
        assertEquals("0.047ppm", text(widget, R.id.widgetPollutantTextView))
        assertNotEquals("", text(widget, R.id.widgetUpdatedTextView))
        assertEquals(R.drawable.unrestricted, shadowOf(widgets.getViewFor(widget).findViewById<ImageView>(R.id.conditionImageView).drawable).createdFromResId)
        // Placing the widget is enough to schedule the update job, and the !! fails the test when
        // no job has id 1337.
        val job = (Host.app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).getPendingJob(1337)!!
        assertEquals(UpdateService::class.java.name, job.service.className)
        assertEquals(TimeUnit.MINUTES.toMillis(30), job.intervalMillis)
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.networkType)
        assertTrue(job.isPersisted)
    }

    @Test
    fun showsTheDefaultStationInTheChosenPollutant() {
        Host.favorites("og")
        // Location is not granted here, so the widget follows defaultLoc and the chosen pollutant.
        Host.prefs.edit().putString("defaultLoc", "og").putString("pollutant", "ozone").commit()
        val widget = place()
        assertEquals("Weber County", text(widget, R.id.widgetLocationTextView))
        assertEquals("0.040ppm", text(widget, R.id.widgetPollutantTextView))
        assertEquals(R.drawable.mandatory, shadowOf(widgets.getViewFor(widget).findViewById<ImageView>(R.id.conditionImageView).drawable).createdFromResId)
    }

    @Test
    fun fallsBackWithoutData() {
        granted()
        assertEquals("No Data Available", text(place(), R.id.widgetLocationTextView))
        // Denying location while defaultLoc points at curLoc gives a different fallback message
        // than having no data.
        shadowOf(Host.app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        Host.prefs.edit().putString("defaultLoc", "curLoc").commit()
        assertEquals("No location Data Available", text(place(), R.id.widgetLocationTextView))
    }

    @Test
    fun buttonsRefreshOpenSettingsAndStartTheApp() {
        val widget = place()
        val view = widgets.getViewFor(widget)
        view.findViewById<View>(R.id.settingsImageButton).performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(Host.app).nextStartedActivity.component!!.className)
        view.findViewById<View>(R.id.dataLayout).performClick()
        assertEquals(WelcomeActivity::class.java.name, shadowOf(Host.app).nextStartedActivity.component!!.className)
        // Clears earlier broadcasts so single() sees only the refresh, since it fails on none or
        // on more than one.
        shadowOf(Host.app).clearBroadcastIntents()
        view.findViewById<View>(R.id.refreshImageButton).performClick()
        val refresh = shadowOf(Host.app).broadcastIntents.single()
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, refresh.action)
        assertEquals(UtahAirWidget::class.java.name, refresh.component!!.className)
        // The refresh targets only this widget's id.
        assertEquals(listOf(widget), refresh.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)!!.toList())
    }

    @Test
    fun updateJobRefreshesStaleDataAndRedrawsTheWidget() {
        Host.favorites("og")
        Host.storeOld("og", "og", "0.999")
        Host.prefs.edit().putString("defaultLoc", "og").putString("pollutant", "ozone").commit()
        val widget = place()
        // The stale 0.999 reading is shown before the job runs, so the later 0.040 proves a redraw
        // with fresh data.
        assertEquals("0.999ppm", text(widget, R.id.widgetPollutantTextView))
        val service = Robolectric.setupService(UpdateService::class.java)
        // Returning true tells the scheduler the work goes on in the background, and the test then
        // waits for jobFinished.
        assertTrue(service.onStartJob(null))
        Host.waitFor("the job to finish") { shadowOf(service).isJobFinished }
        assertEquals("0.040ppm", text(widget, R.id.widgetPollutantTextView))
    }
}
