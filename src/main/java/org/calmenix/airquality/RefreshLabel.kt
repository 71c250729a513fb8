package org.calmenix.airquality

import org.json.JSONObject

/**
 * Throws JSONException when the text or "station.label" is missing or malformed.
 */
internal object RefreshLabel : (String) -> String {
    override fun invoke(text: String): String {
        val json = JSONObject(text)
        return json.getJSONObject("station").getString("label")
    }
}
