/*
 * Robolectric tests run WelcomeActivity through start-up and check what it leaves behind: station
 * replies stored as JSON in the app's preferences, a full progress bar, and a started
 * MainActivity, or a snackbar and no start when a fetch fails. Most tests seed the preferences
 * through Host, launch and deny location with launchAndDeny, then call opensMain, which waits
 * because loading ends asynchronously.
 */
package org.calmenix.airquality

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.widget.ProgressBar
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 1: start-up loading. */
@RunWith(RobolectricTestRunner::class)
class WelcomeActivityTest {
    private val location = Manifest.permission.ACCESS_COARSE_LOCATION

    /**
     * Sets the activity up, checks that coarse location is the first permission it requested, then
     * delivers a denial by calling the result callback directly.
     */
    private fun launchAndDeny(): WelcomeActivity {
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        assertEquals(location, shadowOf(welcome).lastRequestedPermission.requestedPermissions[0])
        // Forgets any starts recorded during setup, so opensMain can only see one made after the
        // denial.
        shadowOf(welcome).clearNextStartedActivities()
        welcome.onRequestPermissionsResult(34, arrayOf(location), intArrayOf(PackageManager.PERMISSION_DENIED))
        return welcome
    }

    private fun opensMain(welcome: WelcomeActivity) {
        // peek leaves the recorded start in place, and nextStartedActivity on the next line then
        // consumes it.
        Host.waitFor("MainActivity to open") { shadowOf(welcome).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(welcome).nextStartedActivity.component!!.className)
    }

    /**
     * Returns the first pollutant's value from the JSON stored under key, and the !! fails the
     * test when nothing is stored.
     */
    private fun ozone(key: String) = JSONObject(Host.prefs.getString(key, null)!!)
        .getJSONObject("parameters").getJSONArray("pollutants").getJSONObject(0).getString("value")

    @Test
    fun deniedLocationWithoutFavoritesStoresSlcAndOpensMain() {
        val welcome = launchAndDeny()
        opensMain(welcome)
        assertEquals("Hawthorne", JSONObject(Host.prefs.getString("slc", null)!!).getJSONObject("station").getString("label"))
        assertEquals(Host.prefs.getString("slc", null), Host.prefs.getString("curLoc", null))
        val progress = welcome.findViewById<ProgressBar>(R.id.dataProgressBar)
        assertEquals(progress.max, progress.progress)
    }

    @Test
    fun grantedWithoutAFixFetchesEveryFavorite() {
        Host.favorites("bv", "og")
        // A stale 0.999 reading on each favorite shows that both were fetched again.
        Host.storeOld("bv", "bv", "0.999")
        Host.storeOld("og", "og", "0.999")
        shadowOf(Host.app).grantPermissions(location)
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        opensMain(welcome)
        assertEquals("0.062", ozone("bv"))
        assertEquals("0.040", ozone("og"))
        val progress = welcome.findViewById<ProgressBar>(R.id.dataProgressBar)
        // Two favorites give a maximum of three, one step beyond the favorites.
        assertEquals(3, progress.max)
        assertEquals(3, progress.progress)
    }

    @Test
    fun favoriteWithoutStoredDataIsFetchedAgain() {
        Host.prefs.edit().putStringSet("favorites", setOf("bv")).commit()
        val welcome = launchAndDeny()
        opensMain(welcome)
        assertEquals("0.062", ozone("bv"))
    }

    @Test
    fun offlineOpensMainAtOnce() {
        val connectivity = Host.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val welcome = launchAndDeny()
        // There is no wait here, because without a network the start is already recorded when the
        // denial returns.
        assertEquals(MainActivity::class.java.name, shadowOf(welcome).nextStartedActivity.component!!.className)
        assertEquals(false, Host.prefs.contains("slc"))
    }

    @Test
    fun badReplyShowsSnackbarAndOpensNothing() {
        Host.store("slc")
        // Stores a copy of the slc reply under id nope as the only favorite, and the stub server
        // answers an unknown id with 404, so its fetch fails.
        Host.prefs.edit().putString("nope", Host.prefs.getString("slc", null)!!.replace("\"id\":\"slc\"", "\"id\":\"nope\""))
            .putStringSet("favorites", setOf("nope")).commit()
        val welcome = launchAndDeny()
        Host.waitFor("the snackbar") { "Unable to connect to network" in Host.texts(welcome.window.decorView) }
        assertNull(shadowOf(welcome).nextStartedActivity)
    }

    @Test
    fun locationTaskStoresNearestStationAsCurrentLocation() {
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        shadowOf(welcome).clearNextStartedActivities()
        WelcomeActivity.GetLocationData(welcome, 41.2, -112.0, Host.prefs, ArrayList(), 0).execute()
        opensMain(welcome)
        assertEquals("og", JSONObject(Host.prefs.getString("curLoc", null)!!).getJSONObject("station").getString("id"))
    }
}
