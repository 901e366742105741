/*
 * Routes each VPN disconnect event to the matching model handler, forwarding the reason, message
 * or status that some events carry. emit returns only after the chosen handler call returns.
 */
package com.rallezo.app.ui

import com.rallezo.app.vpn.VpnDisconnectEvent

import kotlinx.coroutines.flow.FlowCollector

internal class VpnDisconnectEventCollector(private val model: MainViewModel) : FlowCollector<VpnDisconnectEvent> {
    override suspend fun emit(value: VpnDisconnectEvent) {
        when (value) {
            // UserDisconnectRequest and BackendReachable carry no data and are matched by
            // equality.
            VpnDisconnectEvent.UserDisconnectRequest -> model.handleNotificationDisconnect()
            is VpnDisconnectEvent.BackendForceDisconnectRequest -> model.handleBackendForceDisconnectRequest(value.reason)
            is VpnDisconnectEvent.LocalDisconnected -> model.handleExternalLocalDisconnected(value.reason)
            is VpnDisconnectEvent.BackendTemporarilyUnavailable -> model.handleBackendTemporarilyUnavailable(value.message)
            VpnDisconnectEvent.BackendReachable -> model.handleBackendReachable()
            is VpnDisconnectEvent.LicenseStatusUpdated -> model.handleLicenseStatusUpdated(value.status)
        }
    }
}
