/*
 * Opens each screen alone with Robolectric and checks what it loads or shows, reading web view
 * addresses through the WebView shadow's lastLoadedUrl.
 */
package org.calmenix.airquality

import android.content.Intent
import android.webkit.WebView
import androidx.appcompat.app.ActionBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 6 (trend charts), 7 (legend) and 9 (about). */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @Test
    fun trendChartsLoadTheStationsPage() {
        // The id is appended to the trend address as given, so "UT-OG" must end the loaded URL.
        val intent = Intent(Host.app, TrendChartsActivity::class.java).putExtra("websiteID", "UT-OG")
        val trend = Robolectric.buildActivity(TrendChartsActivity::class.java, intent).setup().get()
        assertEquals("https://air.utah.gov/phoneApp.php?p=trend&id=UT-OG", shadowOf(trend.findViewById<WebView>(R.id.trendWebView)).lastLoadedUrl)
        // DISPLAY_HOME_AS_UP is one bit of displayOptions, tested with a mask.
        assertTrue(trend.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
    }

    @Test
    fun legendLoadsItsPageAndHidesTheBar() {
        val legend = Robolectric.buildActivity(LegendActivity::class.java).setup().get()
        assertEquals("https://air.utah.gov/phoneApp.php?p=educ", shadowOf(legend.findViewById<WebView>(R.id.legendWebView)).lastLoadedUrl)
        // The bar shows right after setup and hides only later, once the looper runs what the
        // screen scheduled.
        assertTrue(legend.supportActionBar!!.isShowing)
        Host.waitFor("the bar to hide") { !legend.supportActionBar!!.isShowing }
        assertFalse(legend.supportActionBar!!.isShowing)
    }

    @Test
    fun aboutSaysWhatTheAppIs() {
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val texts = Host.texts(about.window.decorView)
        // AboutActivity fills about_version with app_name and the package's versionName, and the
        // list itself is the failure message, so a failure shows what was found.
        assertTrue(texts.toString(), "Air Quality, version 1.0" in texts)
        assertTrue(texts.any { "air.utah.gov" in it })
    }
}
