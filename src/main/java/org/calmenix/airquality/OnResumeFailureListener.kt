package org.calmenix.airquality

import com.google.android.gms.tasks.OnFailureListener

/**
 * Failures are ignored here, so an error leaves no trace.
 */
internal object OnResumeFailureListener : OnFailureListener {
    override fun onFailure(exception: Exception) {

    }
}
