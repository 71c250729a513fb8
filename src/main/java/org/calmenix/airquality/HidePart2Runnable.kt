package org.calmenix.airquality

/**
 * Empty; hide() posts it only so that show() can cancel it.
 */
internal object HidePart2Runnable : Runnable {
    override fun run() {
        // Nothing left to do after the action bar is hidden
    }
}
