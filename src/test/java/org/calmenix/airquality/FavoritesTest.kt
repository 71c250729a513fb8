/*
 * Drives the favorites flow from start to finish. FavoritesLoadingActivity fetches the station
 * list and hands it, in the intent it starts, to FavoritesPageActivity. That page's rows toggle
 * ids in the "favorites" set and store or drop each station's JSON under its id, and its save or
 * back sends the user up to MainActivity. The openPage and row helpers wait on the looper for each
 * step, because the fetches and the list layout finish asynchronously.
 */
package org.calmenix.airquality

import android.graphics.Color
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import android.content.Intent
import android.app.Activity
import org.robolectric.shadows.ShadowActivity
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext

/** Job 5: choosing favorites from the full station list. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FavoritesTest.UpNavigation::class])
class FavoritesTest {
    /** Records the up navigation that Android's activity manager carries out; Robolectric has none. */
    @Implements(Activity::class)
    class UpNavigation : ShadowActivity() {
        @Implementation
        fun navigateUpTo(upIntent: Intent): Boolean {
            up = upIntent
            return true
        }

        companion object {
            /**
             * The intent lives in a companion shared by every test in the run, so a test sets it
             * to null before the action it checks; otherwise an earlier navigation would satisfy
             * the assertion.
             */
            var up: Intent? = null
        }
    }

    private fun openPage(): FavoritesPageActivity {
        val loading = Robolectric.buildActivity(FavoritesLoadingActivity::class.java).setup().get()
        assertEquals("Gathering Station Data", loading.findViewById<TextView>(R.id.progressTextView).text.toString())
        // peek leaves the started intent queued, so the next line can still take it with
        // nextStartedActivity.
        Host.waitFor("the station list") { shadowOf(loading).peekNextStartedActivity() != null }
        // Building the page from the loading screen's intent carries its "stationList" extra over,
        // as a real start would.
        return Robolectric.buildActivity(FavoritesPageActivity::class.java, shadowOf(loading).nextStartedActivity).setup().get()
    }

    private fun row(page: FavoritesPageActivity, position: Int): RecyclerView.ViewHolder {
        val list = page.findViewById<RecyclerView>(R.id.recyclerView)
        // A holder exists only once the RecyclerView has laid that row out, which happens on the
        // looper after the adapter is filled.
        Host.waitFor("row $position") { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!
    }

    @Test
    fun unreachableServiceShowsAnErrorInsteadOfTheList() {
        val reachable = HttpsURLConnection.getDefaultSSLSocketFactory()
        // Trusting no certificate, every connection fails, as it does with no network.
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, arrayOf(), null) }.socketFactory)
        try {
            val loading = Robolectric.buildActivity(FavoritesLoadingActivity::class.java).setup().get()
            val status = loading.findViewById<TextView>(R.id.progressTextView)
            Host.waitFor("the error") { status.text.toString() == "Unable to connect to network" }
            assertNull(shadowOf(loading).nextStartedActivity)
        } finally {
            // Restored in finally because the default factory is static, and the other tests must
            // reach the server again.
            HttpsURLConnection.setDefaultSSLSocketFactory(reachable)
        }
    }

    @Test
    fun listsEveryStationUnderItsRegion() {
        val page = openPage()
        val stations = page.intent.getStringArrayListExtra("stationList")!!
        // The list mixes region headers, kept as short plain names, with station JSON, and in this
        // data the length test tells them apart: "Salt Lake" (9 characters) stays as it is, while
        // a station's JSON is read for its label.
        assertEquals(listOf("Northern", "Bountiful", "Ogden", "Salt Lake", "Hawthorne", "Rose Park", "Southern", "Lindon", "St. George"),
            stations.map { if (it.length < 20) it else JSONObject(it).getJSONObject("station").getString("label") })
        assertEquals("Northern", row(page, 0).itemView.findViewById<TextView>(R.id.headerTextView).text.toString())
        val bountiful = row(page, 1).itemView
        assertEquals("Bountiful - Davis County", bountiful.findViewById<TextView>(R.id.locationNameTextView).text.toString())
        assertEquals("0.062", bountiful.findViewById<TextView>(R.id.ozoneValueTextView).text.toString())
        assertEquals(Color.rgb(255, 255, 0), bountiful.findViewById<TextView>(R.id.ozoneValueTextView).currentTextColor)
        assertEquals("12.5", bountiful.findViewById<TextView>(R.id.pmValueTextView).text.toString())
    }

    @Test
    fun tappingRowsTogglesFavorites() {
        val page = openPage()
        // Row 0 is the "Northern" header, and tapping it must add nothing.
        row(page, 0).itemView.performClick()
        assertTrue(Host.prefs.getStringSet("favorites", HashSet())!!.isEmpty())
        // Positions count the headers: 0 Northern, 1 Bountiful, 2 Ogden, 3 Salt Lake, 4 Hawthorne,
        // so row 2 is the station stored as "og".
        val ogden = row(page, 2).itemView
        ogden.performClick()
        assertTrue(ogden.findViewById<Switch>(R.id.favoriteSwitch).isChecked)
        assertEquals(setOf("og"), Host.prefs.getStringSet("favorites", null))
        assertEquals("Ogden", JSONObject(Host.prefs.getString("og", null)!!).getJSONObject("station").getString("label"))
        ogden.performClick()
        assertFalse(ogden.findViewById<Switch>(R.id.favoriteSwitch).isChecked)
        assertEquals(emptySet<String>(), Host.prefs.getStringSet("favorites", null))
        // Unfavoriting removes the station's stored JSON as well as its id.
        assertFalse(Host.prefs.contains("og"))
        // A fresh page over cleared preferences checks that rows 1 and 4 land under their own ids,
        // "bv" and "slc".
        Host.prefs.edit().clear().commit()
        val fresh = openPage()
        row(fresh, 1).itemView.performClick()
        row(fresh, 4).itemView.performClick()
        assertEquals(setOf("bv", "slc"), Host.prefs.getStringSet("favorites", null))
        assertTrue(Host.prefs.contains("bv") && Host.prefs.contains("slc"))
    }

    @Test
    fun saveOrBackReturnsToMainWithTheFavoriteInTheDrawer() {
        val page = openPage()
        UpNavigation.up = null
        page.onBackPressed()
        assertEquals(MainActivity::class.java.name, UpNavigation.up!!.component!!.className)
        row(page, 1).itemView.performClick()
        row(page, 4).itemView.performClick()
        UpNavigation.up = null
        // The toolbar's save item is fired through its menu, as a tap on it would be.
        page.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.save_button, 0)
        assertEquals(MainActivity::class.java.name, UpNavigation.up!!.component!!.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, UpNavigation.up).setup().get()
        val chosen = setOf("Bountiful - Davis County", "Hawthorne - Salt Lake County")
        // The favorites are a Set with no order, so either one may be the station shown first.
        assertTrue(main.findViewById<TextView>(R.id.locationTextView).text.toString() in chosen)
        val drawer = main.findViewById<RecyclerView>(R.id.favoritesRecyclerView)
        Host.waitFor("the drawer's rows") { drawer.childCount == 2 }
        assertEquals(chosen, (0..1).map { drawer.getChildAt(it).findViewById<TextView>(R.id.stationNameTextView).text.toString() }.toSet())
    }
}
