/*
 * Checks what MainActivity draws from the stored preferences. Each test first stores stations
 * fetched through Host, points "curLoc", "defaultLoc" or "favorites" at them, and then builds the
 * activity and reads its views, menu and started intents. Colours are compared by value, and
 * drawables by the resource id Robolectric records for each. Timed behaviour is driven by idling
 * the main looper, and the async fetches by Host.waitFor.
 */
package org.calmenix.airquality

import android.Manifest
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Jobs 2 (main screen), 3 (refresh), 4 (pollutant switch), 12 (watch sync) and the menu. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun open(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Stores the station, then copies its JSON into "curLoc", which the screen shows as the
     * current-location station.
     */
    private fun current(id: String) {
        Host.store(id)
        Host.prefs.edit().putString("curLoc", Host.prefs.getString(id, null)).commit()
    }

    private fun text(main: MainActivity, id: Int) = main.findViewById<TextView>(id).text.toString()
    /**
     * createdFromResId is the resource id Robolectric noted when the drawable was loaded, so it
     * tells which image the code chose.
     */
    private fun image(main: MainActivity, id: Int) = shadowOf(main.findViewById<ImageView>(id).drawable).createdFromResId
    private fun background(main: MainActivity, id: Int) = shadowOf(main.findViewById<TextView>(id).background).createdFromResId
    /**
     * Runs the item's action as if it were chosen from the toolbar menu.
     */
    private fun tap(main: MainActivity, id: Int) = main.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0)

    @Test
    fun showsCurrentLocationStation() {
        current("slc")
        val main = open()
        assertEquals("Hawthorne - Salt Lake County", text(main, R.id.locationTextView))
        assertEquals("Ozone", text(main, R.id.pollutantTypeTextView))
        assertEquals("0.047ppm", text(main, R.id.pollutantValueTextView))
        assertEquals(Color.rgb(0, 228, 0), main.findViewById<TextView>(R.id.pollutantValueTextView).currentTextColor)
        assertEquals("Good", text(main, R.id.pollutantRangeTextView))
        assertEquals(R.drawable.trendarrow_down_green, image(main, R.id.arrowImageView))
        assertEquals("41° F", text(main, R.id.temperatureTextView))
        assertEquals("5.2 mph NW", text(main, R.id.windTextView))
        assertEquals(listOf("Thursday", "Friday", "Saturday"), listOf(R.id.dayOneTextView, R.id.dayTwoTextView, R.id.dayThreeTextView).map { text(main, it) })
        assertEquals(R.drawable.background_layer_green, background(main, R.id.dayOneForcastTextView))
        // The text colour follows the layer: black on green, white on orange.
        assertEquals(Color.BLACK, main.findViewById<TextView>(R.id.dayOneForcastTextView).currentTextColor)
        assertEquals(R.drawable.background_layer_yellow, background(main, R.id.dayTwoForcastTextView))
        assertEquals(R.drawable.background_layer_orange, background(main, R.id.dayThreeForecastTextView))
        assertEquals(Color.WHITE, main.findViewById<TextView>(R.id.dayThreeForecastTextView).currentTextColor)
        assertEquals(R.drawable.unrestricted, image(main, R.id.dayOneActionImageView))
        assertEquals(R.drawable.voluntary, image(main, R.id.dayTwoActionImageView))
        assertEquals("An inversion builds over the weekend.", text(main, R.id.messageTextView))
    }

    @Test
    fun unhealthyForecastAndSeasonalPm25() {
        current("og")
        val main = open()
        // Nothing sets the "pollutant" preference here, yet "og" is shown by its PM2.5 reading,
        // while "slc" in the previous test shows ozone.
        assertEquals("Pm25", text(main, R.id.pollutantTypeTextView))
        assertEquals("60.3µg/m³", text(main, R.id.pollutantValueTextView))
        assertEquals("Unhealthy", text(main, R.id.pollutantRangeTextView))
        assertEquals(R.drawable.trendarrow_up_red, image(main, R.id.arrowImageView))
        assertEquals(R.drawable.background_layer_red, background(main, R.id.dayOneForcastTextView))
        assertEquals(R.drawable.background_layer_purple, background(main, R.id.dayTwoForcastTextView))
        assertEquals(R.drawable.mandatory, image(main, R.id.dayOneActionImageView))
        assertEquals("Mandatory \"no-burn\": wood and coal burning is prohibited.", text(main, R.id.messageTextView))
    }

    @Test
    fun metricUnits() {
        current("slc")
        Host.prefs.edit().putBoolean("UseMetric", true).commit()
        val main = open()
        // 41° F gives (41 − 32) × 5 / 9 = 5.00° C, and 5.2 mph × 1.609 ≈ 8.37 kph, both from the
        // same stored station.
        assertEquals("5.00° C", text(main, R.id.temperatureTextView))
        assertEquals("8.37 kph NW", text(main, R.id.windTextView))
    }

    @Test
    fun stationWithoutForecastHidesIt() {
        current("sg")
        val main = open()
        // Both the forecast block and its message are removed from layout with GONE rather than
        // left blank.
        assertEquals(View.GONE, main.findViewById<View>(R.id.includeForecastView).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.messageTextView).visibility)
    }

    @Test
    fun defaultLocationComesFirstAndDrawerMarksIt() {
        Host.favorites("slc", "og")
        current("bv")
        // Three stations are stored: "og" and "slc" as favorites, "bv" as the current location,
        // and "og" also as the default.
        Host.prefs.edit().putString("defaultLoc", "og").commit()
        val main = open()
        assertEquals("Ogden - Weber County", text(main, R.id.locationTextView))
        val drawer = main.findViewById<RecyclerView>(R.id.favoritesRecyclerView)
        // Holders are created and bound by hand for each position, so all three rows are read
        // without waiting for the drawer's layout.
        val rows = (0 until 3).map { position ->
            val holder = drawer.adapter!!.createViewHolder(drawer, 0) as FavoritesAdapter.SiteHolder
            (drawer.adapter as FavoritesAdapter).onBindViewHolder(holder, position)
            holder.itemView
        }
        // The default comes first, then the current location, then the remaining favorite.
        assertEquals(listOf("Ogden - Weber County", "Bountiful - Davis County", "Hawthorne - Salt Lake County"),
            rows.map { it.findViewById<TextView>(R.id.stationNameTextView).text.toString() })
        val tags = rows.map { it.findViewById<ImageView>(R.id.locationTagImageView) }
        assertEquals(android.R.drawable.btn_star, shadowOf(tags[0].drawable).createdFromResId)
        // Only the first two rows show a tag, the default's being the star; the plain favorite's
        // tag is INVISIBLE and keeps its space.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.INVISIBLE), tags.map { it.visibility })
    }

    @Test
    fun tappingDrawerEntryShowsIt() {
        Host.favorites("slc", "og")
        val main = open()
        // With neither "curLoc" nor "defaultLoc" stored, the screen opens on "og" of the two
        // favorites.
        assertEquals("Ogden - Weber County", text(main, R.id.locationTextView))
        val drawerLayout = main.findViewById<DrawerLayout>(R.id.drawer_layout)
        // false opens the drawer without animation, and its two rows then appear over the next
        // looper passes.
        drawerLayout.openDrawer(GravityCompat.START, false)
        val rows = main.findViewById<RecyclerView>(R.id.favoritesRecyclerView)
        Host.waitFor("the drawer's rows") { rows.childCount == 2 }
        rows.getChildAt(1).performClick()
        assertEquals("Hawthorne - Salt Lake County", text(main, R.id.locationTextView))
    }

    @Test
    fun refreshFetchesStoredStationsAndRedraws() {
        Host.favorites("slc")
        // Overwrites the stored "slc" with ozone 0.099, so the first draw can be told apart from a
        // fresh reading of 0.047.
        Host.storeOld("slc", "slc", "0.099")
        shadowOf(Host.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val main = open()
        // The first draw comes from stored data, before any fetch has finished.
        assertEquals("0.099ppm", text(main, R.id.pollutantValueTextView))
        Host.waitFor("the stored station to be fetched again") { Host.prefs.getString("slc", "")!!.contains("\"value\":\"0.047\"") }
        // Refresh redraws from what the fetch stored, so 0.047 shows right after the tap.
        tap(main, R.id.action_refresh)
        assertEquals("0.047ppm", text(main, R.id.pollutantValueTextView))
    }

    @Test
    fun refreshWithALocationStoresItsStationThenEveryFavorite() {
        Host.favorites("slc")
        Host.storeOld("slc", "slc", "0.099")
        val stations = arrayListOf(Host.prefs.getString("slc", null))
        // Run directly, as UpdateService runs it, with the old "slc" JSON in its list. These
        // coordinates are answered with the Rose Park station, which is checked in "curLoc" once
        // the favorite has been fetched again.
        MainActivity.GetLocationData(40.80, -111.93, Host.prefs, stations, 0).execute()
        Host.waitFor("the favorite to be fetched again") { Host.prefs.getString("slc", "")!!.contains("\"value\":\"0.047\"") }
        assertEquals("Rose Park", JSONObject(Host.prefs.getString("curLoc", null)!!).getJSONObject("station").getString("label"))
    }

    @Test
    fun hourlyRefreshRunsWhileTheScreenLivesAndStopsWithIt() {
        current("slc")
        Host.store("og")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        // "curLoc" is changed after the screen is up, so only a redraw from the hourly timer can
        // show "og".
        Host.prefs.edit().putString("curLoc", Host.prefs.getString("og", null)).commit()
        // idleFor runs every posted task that falls due within the hour of fake time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1))
        assertEquals("Ogden - Weber County", text(main, R.id.locationTextView))
        Host.prefs.edit().putString("curLoc", Host.prefs.getString("slc", null)).commit()
        // After destroy the timer must no longer fire: a second hour leaves the "og" text,
        // although "curLoc" now holds "slc".
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1))
        assertEquals("Ogden - Weber County", text(main, R.id.locationTextView))
    }

    @Test
    fun unreadableStationReplyStoresAPlaceholderThatTheScreenShows() {
        val task = MainActivity.GetData("slc", Host.prefs, ArrayList(), 0)
        // A reply without station fields, handed to the (protected) onPostExecute as AsyncTask does after the fetch.
        MainActivity.GetData::class.java.getDeclaredMethod("onPostExecute", String::class.java).apply { isAccessible = true }.invoke(task, "{}")
        // The placeholder was stored under "slc", and listing it as the only favorite makes the
        // screen show it.
        Host.prefs.edit().putStringSet("favorites", setOf("slc")).commit()
        val main = open()
        assertEquals("Hawthorn - Salt Lake County", text(main, R.id.locationTextView))
        assertEquals("0.000ppm", text(main, R.id.pollutantValueTextView))
        assertEquals(Color.WHITE, main.findViewById<TextView>(R.id.pollutantValueTextView).currentTextColor)
    }

    @Test
    fun pollutantSwitchTogglesSavesAndRetitles() {
        current("slc")
        val main = open()
        val item = main.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_polutant_select)
        // Each tap flips the stored "pollutant" between "ozone" and "pm25", renames the item and
        // redraws the value, so two taps return to the start.
        tap(main, R.id.action_polutant_select)
        assertEquals("pm25", Host.prefs.getString("pollutant", null))
        assertEquals("PM2.5", item.title.toString())
        assertEquals("8.1µg/m³", text(main, R.id.pollutantValueTextView))
        tap(main, R.id.action_polutant_select)
        assertEquals("ozone", Host.prefs.getString("pollutant", null))
        assertEquals("Ozone", item.title.toString())
        assertEquals("0.047ppm", text(main, R.id.pollutantValueTextView))
    }

    @Test
    fun menuOpensTheOtherScreens() {
        current("slc")
        val main = open()
        val screens = mapOf(R.id.action_favorites to FavoritesLoadingActivity::class.java, R.id.action_trend_charts to TrendChartsActivity::class.java,
            R.id.action_legend to LegendActivity::class.java, R.id.action_settings to SettingsActivity::class.java, R.id.action_about to AboutActivity::class.java)
        // Each tap starts one activity, and nextStartedActivity removes it from the queue, so each
        // pass reads only the intent of its own tap.
        for ((id, screen) in screens) {
            tap(main, id)
            val started = shadowOf(main).nextStartedActivity
            assertEquals(screen.name, started.component!!.className)
            // The trend screen receives the shown station's website id, "UT-HW" for "slc".
            if (id == R.id.action_trend_charts) assertEquals("UT-HW", started.getStringExtra("websiteID"))
        }
    }

    @Test
    fun watchSendOnCreateAndResumeLeavesTheScreenRunning() {
        current("slc")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Pausing and resuming runs the resume path a second time after the first run in setup.
        controller.pause().resume()
        // A condition that is true at once makes waitFor idle the looper for one step, which runs
        // what resume posted.
        Host.waitFor("the looper to settle") { true }
        assertFalse(controller.get().isFinishing)
        assertEquals("Hawthorne - Salt Lake County", text(controller.get(), R.id.locationTextView))
    }
}
