package org.calmenix.airquality

import android.content.Context
import android.net.ConnectivityManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/****************************************************************************
** This brief section includes functions and extensions that work
** within the confines of the app. These utilities should work with
** any app to extend the functionality of Kotlin without modifying the
** language itself.
*/

/* This allows the main adapter to use inflate as an extension */
fun ViewGroup.inflate(layoutRes: Int, attachToRoot: Boolean = false): View
{
    // attachToRoot defaults to false because RecyclerView attaches item views itself; attaching
    // here would add the view to the parent twice.
    return LayoutInflater.from(context).inflate(layoutRes, this, attachToRoot)
}

/* This checks to see if there is an active network connection */
fun isConnectedToNetwork(context: Context): Boolean
{
    var isConnected : Boolean = false

    // A missing connectivity service or no active network both leave this null.
    val connected = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?)?.activeNetworkInfo?.isConnected

    // Null counts as not connected, so only a confirmed connection returns true.
    if (connected != null)
    {
        isConnected = connected
    }

    return  isConnected
}
