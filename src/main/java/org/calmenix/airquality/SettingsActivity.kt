/*
 * Runs the settings screen and keeps its controls in step with a private SharedPreferences file.
 * The file holds a metric-units flag, a default location and the widget's background and text
 * colors. onCreate reads the stored values into a switch, a NumberPicker and seven seek bars, then
 * attaches listeners that write each change back at once. Color channels are stored as floats and
 * shown on the bars as progress equal to the float times 1000. updateBackground and updateText
 * turn bar positions back into a preview color, save it, and send UtahAirWidget an update
 * broadcast. Two buttons delete the cache directory and clear every stored preference.
 */
package org.calmenix.airquality

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.NumberPicker
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import org.json.JSONObject

class SettingsActivity : AppCompatActivity() {
    val PREFS_FILENAME = "org.calmenix.utahair"
    /**
     * Raw JSON strings of the saved favorites; each must hold a "station" object with "label",
     * "name" and "id" strings, or the parse in onCreate throws JSONException and onCreate stops.
     */
    private lateinit var stationStringArrayList: ArrayList<String>

    lateinit var prefs: SharedPreferences

    lateinit var redBackgroundSeekBar: SeekBar
    lateinit var greenBackgroundSeekBar: SeekBar
    lateinit var blueBackgroundSeekBar: SeekBar
    lateinit var alphaBackgroundSeekBar: SeekBar
    lateinit var redTextColorSeekBar: SeekBar
    lateinit var greenTextColorSeekBar: SeekBar
    lateinit var blueTextColorSeekBar: SeekBar
    /**
     * Assigned only in the API 26+ branches, so on older releases this stays uninitialized and
     * must not be read there.
     */
    lateinit var backgroundColor: Color
    lateinit var textColor: Color
    lateinit var cacheButton: Button
    lateinit var deleteButton: Button

    lateinit var exampleTextView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        setSupportActionBar(findViewById(R.id.toolbar))

        // Changing PREFS_FILENAME would leave every previously saved setting unread.
        prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)
        stationStringArrayList = ArrayList()

        val metricSwitch = findViewById<Switch>(R.id.metricSwitch)
        // An unset flag counts as false, so imperial is the default.
        metricSwitch.isChecked = prefs.getBoolean("UseMetric", false)
        metricSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            val editor = prefs.edit()
            editor.putBoolean("UseMetric",metricSwitch.isChecked)
            editor.apply()
        }

        // Maps each display label to the id stored as "defaultLoc", with "curLoc" as the id for
        // current location. A HashMap keeps no insertion order, so picker indexes only hold
        // because every keys.toTypedArray() call below runs on the same unchanged map and yields
        // the same order.
        val stations = hashMapOf<String,String>()
        stations["Current Location"] = "curLoc"
        // Fill station arraylist from saved favorites
        for (id in prefs.getStringSet("favorites", setOf<String>()) ?: emptySet()) {
            // A favorite id with no stored string is left out, as it has no JSON for the parse
            // below.
            prefs.getString(id, null)?.let { stationStringArrayList.add(it) }
        }
        for (i in stationStringArrayList) {
            // The key is "label - name", so two favorites with the same label and name collapse
            // into one entry, and the one read last keeps its id.
            stations[JSONObject(i).getJSONObject("station").getString("label") + " - " +
                JSONObject(i).getJSONObject("station").getString("name")] =
                JSONObject(i).getJSONObject("station").getString("id")

        }
        val defaultPicker = findViewById<NumberPicker>(R.id.defaultPicker)
        defaultPicker.minValue = 0
        // Indexes run from 0 to size - 1: with two favorites the map has 3 entries and the picker
        // shows 0..2; with none it offers only current location at 0.
        defaultPicker.maxValue = stations.size - 1
        defaultPicker.displayedValues = stations.keys.toTypedArray()

        // Writes the default id on first run.
        if (!prefs.contains("defaultLoc")) {
            val editor = prefs.edit()
            editor.putString("defaultLoc","curLoc")
            editor.apply()
        }
        // Resets the default when its stored id is no longer among the stations, for example after
        // a favorite is removed. The filter on the next statement needs a match, or first() throws
        // NoSuchElementException. apply() updates the in-memory values at once, so the reads below
        // already see "curLoc".
        if (!stations.containsValue(prefs.getString("defaultLoc", "curLoc") ?: "")) {
            val editor = prefs.edit()
            editor.putString("defaultLoc","curLoc")
            editor.apply()
        }

        // Reverse lookup: finds the label whose id equals the stored default, then that label's
        // position in the key array. If two labels share an id, the first in that order wins.
        defaultPicker.value = stations.keys.toTypedArray()
            .indexOf(
                stations.filterValues {
                    it == prefs.getString("defaultLoc", "curLoc")
                }.keys.first()
            )

        defaultPicker.setOnValueChangedListener { picker, oldVal, newVal ->
            val editor = prefs.edit()
            // newVal is a position in the same key array, so it maps back through its label to the
            // id that gets saved.
            editor.putString("defaultLoc",stations.get(stations.keys.toTypedArray()[newVal]))
            editor.apply()
        }

        exampleTextView = findViewById(R.id.demoTextView)
        redBackgroundSeekBar = findViewById(R.id.redBackgroundSeekBar)
        greenBackgroundSeekBar = findViewById(R.id.greenBackgroundSeekBar)
        blueBackgroundSeekBar = findViewById(R.id.blueBackgroundSeekBar)
        alphaBackgroundSeekBar = findViewById(R.id.alphaBackgroundSeekBar)
        redTextColorSeekBar = findViewById(R.id.redTextColorSeekBar)
        greenTextColorSeekBar = findViewById(R.id.greenTextColorSeekBar)
        blueTextColorSeekBar = findViewById(R.id.blueTextColorSeekBar)
        // Background and text color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Color.valueOf needs API 26. The defaults give an opaque black background and white
            // text, and the text alpha is always fixed at 1.
            backgroundColor = Color.valueOf(prefs.getFloat("WidgetBackgroundRed", 0f),
                prefs.getFloat("WidgetBackgroundGreen", 0f),
                prefs.getFloat("WidgetBackgroundBlue", 0f),
                prefs.getFloat("WidgetBackgroundAlpha", 1f))
            textColor = Color.valueOf(prefs.getFloat("WidgetTextRed", 1f),
                prefs.getFloat("WidgetTextGreen", 1f),
                prefs.getFloat("WidgetTextBlue", 1f),
                1f)
            exampleTextView.setTextColor(textColor.toArgb())
            exampleTextView.setBackgroundColor(backgroundColor.toArgb())
        } else {
            // Older releases need int channels, so each 0..1 float is scaled to 0..255 and
            // truncated: 0.5 becomes 127.5, then 127.
            val bR = prefs.getFloat("WidgetBackgroundRed", 0f) * 255f
            val bG = prefs.getFloat("WidgetBackgroundGreen", 0f) * 255f
            val bB = prefs.getFloat("WidgetBackgroundBlue", 0f) * 255f
            val bA = prefs.getFloat("WidgetBackgroundAlpha", 1f) * 255f
            val tR = prefs.getFloat("WidgetTextRed", 1f) * 255f
            val tG = prefs.getFloat("WidgetTextGreen", 1f) * 255f
            val tB = prefs.getFloat("WidgetTextBlue", 1f) * 255f
            exampleTextView.setTextColor(Color.rgb(tR.toInt(), tG.toInt(), tB.toInt()))
            exampleTextView.setBackgroundColor(Color.argb(bA.toInt(), bR.toInt(), bG.toInt(), bB.toInt()))
        }
        // Floats become progress by times 1000 and truncation, so 0.25 gives 250. These values are
        // set before any listener is attached, so filling the bars here saves and broadcasts
        // nothing.
        redBackgroundSeekBar.progress = (prefs.getFloat("WidgetBackgroundRed", 0f) * 1000).toInt()
        greenBackgroundSeekBar.progress = (prefs.getFloat("WidgetBackgroundGreen", 0f) * 1000).toInt()
        blueBackgroundSeekBar.progress = (prefs.getFloat("WidgetBackgroundBlue", 0f) * 1000).toInt()
        alphaBackgroundSeekBar.progress = (prefs.getFloat("WidgetBackgroundAlpha", 1f) * 1000).toInt()
        redTextColorSeekBar.progress = (prefs.getFloat("WidgetTextRed", 1f) * 1000).toInt()
        greenTextColorSeekBar.progress = (prefs.getFloat("WidgetTextGreen", 1f) * 1000).toInt()
        blueTextColorSeekBar.progress = (prefs.getFloat("WidgetTextBlue", 1f) * 1000).toInt()
        redBackgroundSeekBar.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seek: SeekBar,
                                           progress: Int, fromUser:
                                           Boolean) {
                // Runs on every progress change, including each step of a drag, so each step saves
                // all four channels and sends a broadcast.
                updateBackground()
            }

            override fun onStartTrackingTouch(seek: SeekBar) {
            }

            override fun onStopTrackingTouch(seek: SeekBar) {
            }
        })
        greenBackgroundSeekBar.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seek: SeekBar,
                                           progress: Int, fromUser:
                                           Boolean) {
                updateBackground()
            }

            override fun onStartTrackingTouch(seek: SeekBar) {
            }

            override fun onStopTrackingTouch(seek: SeekBar) {
            }
        })
        blueBackgroundSeekBar.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seek: SeekBar,
                                           progress: Int, fromUser:
                                           Boolean) {
                updateBackground()
            }

            override fun onStartTrackingTouch(seek: SeekBar) {
            }

            override fun onStopTrackingTouch(seek: SeekBar) {
            }
        })
        alphaBackgroundSeekBar.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seek: SeekBar,
                                           progress: Int, fromUser:
                                           Boolean) {
                updateBackground()
            }

            override fun onStartTrackingTouch(seek: SeekBar) {
            }

            override fun onStopTrackingTouch(seek: SeekBar) {
            }
        })
        redTextColorSeekBar.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seek: SeekBar,
                                           progress: Int, fromUser:
                                           Boolean) {
                updateText()
            }

            override fun onStartTrackingTouch(seek: SeekBar) {
            }

            override fun onStopTrackingTouch(seek: SeekBar) {
            }
        })
        greenTextColorSeekBar.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seek: SeekBar,
                                           progress: Int, fromUser:
                                           Boolean) {
                updateText()
            }

            override fun onStartTrackingTouch(seek: SeekBar) {
            }

            override fun onStopTrackingTouch(seek: SeekBar) {
            }
        })
        blueTextColorSeekBar.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seek: SeekBar,
                                           progress: Int, fromUser:
                                           Boolean) {
                updateText()
            }

            override fun onStartTrackingTouch(seek: SeekBar) {
            }

            override fun onStopTrackingTouch(seek: SeekBar) {
            }
        })
        cacheButton = findViewById(R.id.cacheButton)
        cacheButton.setOnClickListener {
            // deleteRecursively removes the directory's contents and the directory itself; its
            // Boolean result is ignored.
            applicationContext.cacheDir.deleteRecursively()
        }
        deleteButton = findViewById(R.id.deleteButton)
        deleteButton.setOnClickListener {
            // commit() writes synchronously and erases favorites, the default location, the metric
            // flag and the colors. The controls on screen keep their old values until the activity
            // is created again.
            prefs.edit().clear().commit()
        }
    }

    /**
     * Rebuilds the background from all four bars, not just the one that moved, so one change
     * rewrites every background key. Progress 500 gives 0.5, which is saved as 0.5 and drawn as
     * 127 on the pre-26 path.
     */
    private fun updateBackground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            backgroundColor = Color.valueOf(redBackgroundSeekBar.progress.toFloat() / 1000f,
                greenBackgroundSeekBar.progress.toFloat() / 1000f,
                blueBackgroundSeekBar.progress.toFloat() / 1000f,
                alphaBackgroundSeekBar.progress.toFloat() / 1000f)
            exampleTextView.setBackgroundColor(backgroundColor.toArgb())
        } else {
            // Color.argb takes alpha first, then red, green, blue, each as an int from 0 to 255.
            exampleTextView.setBackgroundColor(Color.argb(
                (alphaBackgroundSeekBar.progress.toFloat() / 1000f * 255f).toInt(),
                (redBackgroundSeekBar.progress.toFloat() / 1000f * 255f).toInt(),
                (greenBackgroundSeekBar.progress.toFloat() / 1000f * 255f).toInt(),
                (blueBackgroundSeekBar.progress.toFloat() / 1000f * 255f).toInt()))
        }
        // Stores the same progress / 1000 values that onCreate turns back into progress, so
        // reopening the screen restores each bar to its position.
        val editor = prefs.edit()
        editor.putFloat("WidgetBackgroundRed", redBackgroundSeekBar.progress.toFloat() / 1000f)
        editor.putFloat("WidgetBackgroundGreen", greenBackgroundSeekBar.progress.toFloat() / 1000f)
        editor.putFloat("WidgetBackgroundBlue", blueBackgroundSeekBar.progress.toFloat() / 1000f)
        editor.putFloat("WidgetBackgroundAlpha", alphaBackgroundSeekBar.progress.toFloat() / 1000f)
        editor.apply()
        // Update widget
        val appWidgetManager = AppWidgetManager.getInstance(this)
        // Ids of every placed instance of the widget; with none placed this is an empty array and
        // the broadcast carries no ids.
        val appWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(this, UtahAirWidget::class.java))
        // This asks UtahAirWidget to redraw with the new colors, without waiting for its next
        // scheduled update. It names the provider: from Android 8, an implicit broadcast does not
        // reach a receiver declared in the manifest.
        val updateIntent = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, this, UtahAirWidget::class.java)
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds)
        sendBroadcast(updateIntent)
    }

    /**
     * Mirrors updateBackground for the text color, but with no alpha bar: alpha stays 1 and only
     * three keys are written.
     */
    private fun updateText() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            textColor = Color.valueOf(redTextColorSeekBar.progress.toFloat() / 1000f,
                greenTextColorSeekBar.progress.toFloat() / 1000f,
                blueTextColorSeekBar.progress.toFloat() / 1000f,
                1f)
            exampleTextView.setTextColor(textColor.toArgb())
        } else {
            exampleTextView.setTextColor(Color.rgb(
                (redTextColorSeekBar.progress.toFloat() / 1000f * 255f).toInt(),
                (greenTextColorSeekBar.progress.toFloat() / 1000f * 255f).toInt(),
                (blueTextColorSeekBar.progress.toFloat() / 1000f * 255f).toInt()))
        }
        val editor = prefs.edit()
        editor.putFloat("WidgetTextRed", redTextColorSeekBar.progress.toFloat() / 1000f)
        editor.putFloat("WidgetTextGreen", greenTextColorSeekBar.progress.toFloat() / 1000f)
        editor.putFloat("WidgetTextBlue", blueTextColorSeekBar.progress.toFloat() / 1000f)
        editor.apply()
        // Update widget
        val appWidgetManager = AppWidgetManager.getInstance(this)
        val appWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(this, UtahAirWidget::class.java))
        // The same explicit broadcast as in updateBackground, so placed widgets also redraw after
        // a text color change.
        val updateIntent = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, this, UtahAirWidget::class.java)
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds)
        sendBroadcast(updateIntent)
    }
}
