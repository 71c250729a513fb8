package org.calmenix.airquality

/**
 * Lines are appended with no separator, so line breaks are lost.
 */
class GetLocationDataAppender(private val stringBuilder: StringBuilder) : (String) -> Unit {
    override fun invoke(line: String) {
        stringBuilder.append(line)
    }
}
