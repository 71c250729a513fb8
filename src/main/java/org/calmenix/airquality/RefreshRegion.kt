package org.calmenix.airquality

import org.json.JSONObject

/**
 * Throws JSONException when the text or "station.region" is missing or malformed.
 */
internal object RefreshRegion : (String) -> String {
    override fun invoke(text: String): String {
        val json = JSONObject(text)
        return json.getJSONObject("station").getString("region")
    }
}
