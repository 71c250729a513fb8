/*
 * Groups temperature, wind and pollutant readings, comparing instances by array contents instead
 * of array identity.
 */
package org.calmenix.airquality

data class Parameters(
        val temperature: Int,
        val windSpeed: Double,
        val windDir: String,
        val pollutant: Array<Pollutant>
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Parameters

        if (temperature != other.temperature) return false
        if (windSpeed != other.windSpeed) return false
        if (windDir != other.windDir) return false
        // Element-wise comparison, so separate arrays holding equal Pollutant values still match.
        if (!pollutant.contentEquals(other.pollutant)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = temperature
        result = 31 * result + windSpeed.hashCode()
        result = 31 * result + windDir.hashCode()
        // Content-based hash keeps hashCode consistent with equals; an identity hash would differ
        // between equal arrays.
        result = 31 * result + pollutant.contentHashCode()
        return result
    }
}
