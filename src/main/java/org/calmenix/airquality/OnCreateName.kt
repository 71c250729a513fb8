package org.calmenix.airquality

import org.json.JSONObject

/**
 * Throws JSONException when the text or "station.name" is missing or malformed.
 */
internal object OnCreateName : (String) -> String {
    override fun invoke(text: String): String {
        val json = JSONObject(text)
        return json.getJSONObject("station").getString("name")
    }
}
