package org.calmenix.airquality

import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.wearable.DataItem

/**
 * Success is ignored, so the returned data item has no effect here.
 */
internal object OnResumeSuccessListener : OnSuccessListener<DataItem> {
    override fun onSuccess(item: DataItem?) {

    }
}
