/*
 * Reports whether the device's current default network is usable for internet traffic, returning
 * false whenever the connectivity service, the active network or its capabilities are unavailable.
 */
package com.dallevio.app.data.offline

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

fun isBusinessNetworkAvailable(context: Context): Boolean {
    val manager = context.getSystemService(ConnectivityManager::class.java) ?: return false
    val activeNetwork = manager.activeNetwork ?: return false
    val capabilities = manager.getNetworkCapabilities(activeNetwork) ?: return false
    return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
}
