/*
 * Holds one pollutant reading with its display color, arrow and range as text.
 */
package org.calmenix.airquality

data class Pollutant(
        val type: String,
        val value: String,
        val unit: String,
        val color: String,
        val colorHex: String,
        val arrow: String,
        val range: String
)
