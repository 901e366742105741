package com.rallezo.app.net

import android.content.Context
import java.net.InetAddress
import okhttp3.Dns

/** Resolves over the underlying (non-VPN) network, else with the system resolver. */
class ControlPlaneDns(private val context: Context) : Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        val network = ControlPlaneNetworking.underlyingNetwork(context)
        // Lookup errors on the underlying network are swallowed, and an empty result counts as a
        // miss; both fall back to Dns.SYSTEM.
        val resolved = network?.let { runCatching { it.getAllByName(hostname).toList() }.getOrNull() }
        return resolved?.takeIf { it.isNotEmpty() } ?: Dns.SYSTEM.lookup(hostname)
    }
}
