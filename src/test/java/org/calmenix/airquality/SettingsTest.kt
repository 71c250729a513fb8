/*
 * Drives SettingsActivity's controls and checks both the stored preference and the screen that
 * reads it. MainActivity is checked for units and the default location, the home-screen widget for
 * colours, and the cache directory and preferences for the two buttons.
 */
package org.calmenix.airquality

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.Button
import android.widget.NumberPicker
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Job 8: settings, stored and read back by the main screen and the widget. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private fun open(): SettingsActivity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    @Test
    fun metricSwitchIsStoredAndUsedByTheMainScreen() {
        Host.store("slc")
        Host.prefs.edit().putString("curLoc", Host.prefs.getString("slc", null)).commit()
        // performClick flips the switch and fires its listener, which stores "UseMetric".
        open().findViewById<Switch>(R.id.metricSwitch).performClick()
        assertTrue(Host.prefs.getBoolean("UseMetric", false))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The stored 41° F of "slc" now reads as 5.00° C.
        assertEquals("5.00° C", main.findViewById<TextView>(R.id.temperatureTextView).text.toString())
    }

    @Test
    fun defaultPickerOffersCurrentLocationAndFavorites() {
        Host.favorites("slc", "og")
        // bv's data was never stored: it is left out of the picker and the drawer.
        Host.prefs.edit().putStringSet("favorites", setOf("slc", "og", "bv")).commit()
        val picker = open().findViewById<NumberPicker>(R.id.defaultPicker)
        val names = picker.displayedValues.toList()
        assertEquals(setOf("Current Location", "Hawthorne - Salt Lake County", "Ogden - Weber County"), names.toSet())
        // Opening settings with no default set stores "curLoc" as the default and selects it.
        assertEquals("curLoc", Host.prefs.getString("defaultLoc", null))
        assertEquals("Current Location", names[picker.value])
        val ogden = names.indexOf("Ogden - Weber County")
        // The listener is called directly, as a user's scroll would call it; assigning value alone
        // does not notify it.
        shadowOf(picker).onValueChangeListener.onValueChange(picker, picker.value, ogden)
        assertEquals("og", Host.prefs.getString("defaultLoc", null))
        // Reopening the settings selects the stored default again.
        assertEquals(ogden, open().findViewById<NumberPicker>(R.id.defaultPicker).value)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("Ogden - Weber County", main.findViewById<TextView>(R.id.locationTextView).text.toString())
    }

    @Test
    fun colourBarsStoreThePreviewAndRedrawEveryWidget() {
        Host.store("slc")
        Host.prefs.edit().putString("curLoc", Host.prefs.getString("slc", null)).commit()
        val widgets = shadowOf(AppWidgetManager.getInstance(Host.app))
        val widget = widgets.createWidget(UtahAirWidget::class.java, R.layout.utah_air_widget)
        val settings = open()
        // The asserts show each bar's progress divided by 1000: 500 stores 0.5 red, 1000 gives
        // full alpha and 0 gives no green.
        settings.findViewById<SeekBar>(R.id.redBackgroundSeekBar).progress = 500
        settings.findViewById<SeekBar>(R.id.alphaBackgroundSeekBar).progress = 1000
        settings.findViewById<SeekBar>(R.id.greenTextColorSeekBar).progress = 0
        assertEquals(0.5f, Host.prefs.getFloat("WidgetBackgroundRed", 0f))
        assertEquals(0f, Host.prefs.getFloat("WidgetTextGreen", 1f))
        val preview = settings.findViewById<TextView>(R.id.demoTextView)
        // Background green and blue stay at 0, so 0.5 red at full alpha gives this ARGB value.
        val background = Color.valueOf(0.5f, 0f, 0f, 1f).toArgb()
        assertEquals(background, (preview.background as ColorDrawable).color)
        // Text green at 0, with red and blue still at full, gives magenta.
        assertEquals(Color.MAGENTA, preview.currentTextColor)
        // The widget redraws asynchronously, so the test waits until the widget's background
        // matches the preview's.
        Host.waitFor("the widget's redraw") { ((widgets.getViewFor(widget).background as? ColorDrawable)?.color) == background }
        assertEquals(Color.MAGENTA, widgets.getViewFor(widget).findViewById<TextView>(R.id.widgetLocationTextView).currentTextColor)
        // Every broadcast sent went to the UtahAirWidget provider.
        assertEquals(setOf(ComponentName(Host.app, UtahAirWidget::class.java)), shadowOf(Host.app).broadcastIntents.map { it.component }.toSet())
    }

    @Test
    fun buttonsClearTheCacheAndDeleteAllData() {
        Host.favorites("slc")
        val cached = File(Host.app.cacheDir, "page").apply { writeText("cached") }
        val settings = open()
        // The cache button removes files in cacheDir but leaves the preferences, so the stored
        // station survives.
        settings.findViewById<Button>(R.id.cacheButton).performClick()
        assertFalse(cached.exists())
        assertTrue(Host.prefs.contains("slc"))
        // The delete button empties every preference, favorites and stations alike.
        settings.findViewById<Button>(R.id.deleteButton).performClick()
        assertTrue(Host.prefs.all.isEmpty())
    }
}
