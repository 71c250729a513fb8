package org.calmenix.airquality

import com.google.android.gms.tasks.OnFailureListener

/**
 * Failures are ignored here, so an error leaves no trace.
 */
internal object OnCreateFailureListener : OnFailureListener {
    override fun onFailure(exception: Exception) {

    }
}
