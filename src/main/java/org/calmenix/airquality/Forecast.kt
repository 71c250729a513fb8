/*
 * Holds one forecast day as five text fields, none nullable.
 */
package org.calmenix.airquality

data class Forecast(
        val date: String,
        val dayOfWeek: String,
        val severity: String,
        val action: String,
        val message: String
)
