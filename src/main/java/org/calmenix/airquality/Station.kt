/*
 * Holds one station's identity, current weather and pollutant readings, and forecast days, and can
 * turn itself into JSON text. jsonString builds the JSON by string concatenation, escaping every
 * string value with JSONObject.quote, and writes the pollutants as an array under parameters.
 * equals and hashCode are written out so that the forecast array is compared and hashed by its
 * contents rather than by array identity, which the generated data-class versions would use.
 */
package org.calmenix.airquality

import org.json.JSONObject

data class Station(var id: String, val webSiteID: String, val name: String, val label: String, val latitude: String, val longitude: String, val region: String, val seasonalParameter: String, val parameters: Parameters, val forecast: Array<Forecast>?) {
    val PREFS_FILENAME = "org.calmenix.utahair"
    /**
     * Output shape: a station object, then a parameters object holding the pollutants array plus
     * temperature, wind_speed and wind_dir, then seasonalParameter and a forecast array.
     */
    fun jsonString(): String {
        var jsonString = "{" +
            "\"station\":{" +
                "\"id\":" + JSONObject.quote(id) + "," +
                "\"websiteId\":" + JSONObject.quote(webSiteID) + "," +
                "\"name\":" + JSONObject.quote(name) + "," +
                "\"label\":" + JSONObject.quote(label) + "," +
                "\"latitude\":" + JSONObject.quote(latitude) + "," +
                "\"longitude\":" + JSONObject.quote(longitude) + "," +
                "\"region\":" + JSONObject.quote(region) +
            "},\"parameters\":" +
                "{\"pollutants\":[";
            for (pollutant: Pollutant in this.parameters.pollutant) {
                jsonString += "{\"type\":" + JSONObject.quote(pollutant.type) + "," +
                "\"value\":" + JSONObject.quote(pollutant.value) + "," +
                "\"unit\":" + JSONObject.quote(pollutant.unit) + "," +
                "\"color\":" + JSONObject.quote(pollutant.color) + "," +
                "\"colorHex\":" + JSONObject.quote(pollutant.colorHex) + "," +
                "\"arrow\":" + JSONObject.quote(pollutant.arrow) + "," +
                "\"range\":" + JSONObject.quote(pollutant.range) + "}";
            // A comma follows every pollutant except the last: with two pollutants, index 0 gets
            // one, and index 1, equal to size minus 1, does not.
            if (this.parameters.pollutant.indexOf(pollutant) != this.parameters.pollutant.size - 1) {
                jsonString += ","
            }
        }
        // temperature and wind_speed are written as bare numbers, and every other value as a
        // quoted string, escaped by JSONObject.quote.
        jsonString += "]," +
                "\"temperature\":" + this.parameters.temperature + "," +
                "\"wind_speed\":" + this.parameters.windSpeed + "," +
            "\"wind_dir\":" + JSONObject.quote(this.parameters.windDir) + "}," +
                "\"seasonalParameter\":" + JSONObject.quote(this.seasonalParameter) + "," +
                "\"forecast\":[";
            // A null forecast is written as an empty array, giving "forecast":[].
            for (forecast: Forecast in this.forecast ?: emptyArray<Forecast>()) {
                jsonString += "{\"date\":" + JSONObject.quote(forecast.date) + "," +
                        "\"dayOfWeek\":" + JSONObject.quote(forecast.dayOfWeek) + "," +
                        "\"severity\":" + JSONObject.quote(forecast.severity) + "," +
                        "\"action\":" + JSONObject.quote(forecast.action) + "," +
                        "\"message\":" + JSONObject.quote(forecast.message) + "}";

                // Inside the loop forecast is known to be non-null, so the !! cannot fail; the
                // same last-element comma rule as the pollutant loop applies.
                if (this.forecast?.indexOf(forecast) != this.forecast?.size!! - 1) {
                    jsonString += ","
                }
        }
        // Closes the forecast array and the outer object.
        jsonString += "]}"
        return jsonString
    }

    /**
     * Field-by-field equality; the array field needs contentEquals because != on arrays compares
     * references.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Station

        if (id != other.id) return false
        if (webSiteID != other.webSiteID) return false
        if (name != other.name) return false
        if (label != other.label) return false
        if (latitude != other.latitude) return false
        if (longitude != other.longitude) return false
        if (region != other.region) return false
        if (seasonalParameter != other.seasonalParameter) return false
        if (parameters != other.parameters) return false
        // forecasts are only compared when both stations have one
        if (forecast != null && other.forecast != null && !forecast.contentEquals(other.forecast)) return false

        return true
    }

    /**
     * Folds each field into the usual 31-multiplier hash in the same order equals compares them; a
     * null forecast adds nothing.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + webSiteID.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + label.hashCode()
        result = 31 * result + latitude.hashCode()
        result = 31 * result + longitude.hashCode()
        result = 31 * result + region.hashCode()
        result = 31 * result + seasonalParameter.hashCode()
        result = 31 * result + parameters.hashCode()
        return if (forecast != null) result * 31 + forecast.contentHashCode() else result
    }
}
