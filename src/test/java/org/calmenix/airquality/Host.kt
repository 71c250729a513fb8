package org.calmenix.airquality

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.json.JSONObject
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** Test helpers: the app's preferences, waiting for its AsyncTasks, and finding shown text. */
object Host {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val prefs: SharedPreferences get() = app.getSharedPreferences("org.calmenix.utahair", Context.MODE_PRIVATE)

    /** Runs the main looper while the app's background fetches against the stub finish. */
    fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    /** Stores stations the way the app does: fetched from the stub by MainActivity.GetData. */
    fun store(vararg ids: String) {
        for (id in ids) {
            prefs.edit().remove(id).commit()
            MainActivity.GetData(id, prefs, ArrayList(), 0).execute()
            waitFor("station $id") { prefs.contains(id) }
        }
    }

    fun favorites(vararg ids: String) {
        store(*ids)
        prefs.edit().putStringSet("favorites", ids.toHashSet()).commit()
    }

    /** A stored station's JSON with its ozone value replaced, as if stored from an older reading. */
    fun storeOld(id: String, key: String, ozone: String) {
        val json = JSONObject(prefs.getString(id, null)!!)
        json.getJSONObject("parameters").getJSONArray("pollutants").getJSONObject(0).put("value", ozone)
        prefs.edit().putString(key, json.toString()).commit()
    }

    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
