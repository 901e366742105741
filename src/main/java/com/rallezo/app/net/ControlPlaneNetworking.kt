package com.rallezo.app.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

/** Finds the device's own network, so that backend calls go around the app's VPN tunnel. */
object ControlPlaneNetworking {
    /** The active network that is not a VPN, or null when there is none. */
    fun underlyingNetwork(context: Context): Network? {
        // Without a connectivity service no network can be picked; callers then use the system
        // defaults.
        val manager = context.getSystemService(ConnectivityManager::class.java) ?: return null
        // The active network is tried first, then all the others; any exception from the manager
        // yields null.
        return runCatching {
            (listOfNotNull(manager.activeNetwork) + manager.allNetworks).firstOrNull { network ->
                val capabilities = manager.getNetworkCapabilities(network) ?: return@firstOrNull false
                // Needs internet capability and must not be a VPN, so the app's own tunnel is
                // never picked.
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            }
        }.getOrNull()
    }

    /** A short label of the network the API calls use, for the log. */
    fun networkLabel(context: Context): String =
        underlyingNetwork(context)?.let { "underlying:$it" } ?: "system_default"
}
