package org.calmenix.airquality

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @Test
    fun mainScreenShowsStoredStation() {
        Host.store("slc")
        Host.prefs.edit().putString("curLoc", Host.prefs.getString("slc", null)).commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("Hawthorne - Salt Lake County", main.findViewById<TextView>(R.id.locationTextView).text.toString())
    }
}
