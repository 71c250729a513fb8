package org.calmenix.airquality

import android.os.Bundle
import android.os.Handler
import android.webkit.WebView

import androidx.appcompat.app.AppCompatActivity

/**
 * Shows the air quality legend page in a web view and hides the action bar
 * shortly after start.
 */
class LegendActivity : AppCompatActivity() {
    private var mVisible: Boolean = false
    /**
     * Handler() binds to the creating thread's looper, here the main thread, so posted runnables
     * can change the action bar.
     */
    private val mHideHandler = Handler()
    /**
     * show() cancels this by reference, so hide() must post this same instance.
     */
    private val mHidePart2Runnable: Runnable = HidePart2Runnable
       private val mShowPart2Runnable = Runnable {
        // Delayed display of UI elements
        supportActionBar?.show()
    }
    private val mHideRunnable = Runnable {
        hide()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_legend)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Starts true because the action bar is visible at creation; toggle() branches on this
        // flag.
        mVisible = true

        findViewById<WebView>(R.id.legendWebView).loadUrl("https://air.utah.gov/phoneApp.php?p=educ")


            }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        // Trigger the initial hide() shortly after the activity has been
        // created.
        delayedHide(100)
    }




    private fun toggle() {
        if (mVisible) {
            hide()
        } else {
            show()
        }
    }

    /**
     * Cancelling a pending show part stops a late show from bringing the bar back after hiding.
     */
    private fun hide() {
        // Hide UI first
        supportActionBar?.hide()
        mVisible = false


        // Schedule the delayed part of hiding
        mHideHandler.removeCallbacks(mShowPart2Runnable)
        mHideHandler.postDelayed(mHidePart2Runnable, UI_ANIMATION_DELAY.toLong())
    }

    /**
     * Cancels a pending hide part; the bar reappears after UI_ANIMATION_DELAY, 300 ms by default.
     */
    private fun show() {
           mVisible = true

        // Schedule a runnable to display UI elements after a delay
        mHideHandler.removeCallbacks(mHidePart2Runnable)
        mHideHandler.postDelayed(mShowPart2Runnable, UI_ANIMATION_DELAY.toLong())
    }

    /**
     * Schedules a call to hide() in [delayMillis] milliseconds, canceling any
     * previously scheduled calls.
     */
    private fun delayedHide(delayMillis: Int) {
        // Removing first keeps at most one hide pending, so each call restarts the delay.
        mHideHandler.removeCallbacks(mHideRunnable)
        mHideHandler.postDelayed(mHideRunnable, delayMillis.toLong())
    }

    companion object {
        private val AUTO_HIDE = true

        private val AUTO_HIDE_DELAY_MILLIS = 3000

        /**
         * Delay in milliseconds before the delayed part of hiding or showing runs.
         */
        private var UI_ANIMATION_DELAY = 300
    }
}
