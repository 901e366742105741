/*
 * Sealed set of disconnect-related events, so a `when` over them can be exhaustive; payload-free
 * cases are singleton objects, and the others carry a message, reason or license status.
 */
package com.rallezo.app.vpn

import com.rallezo.app.data.model.LicenseStatusUi

sealed interface VpnDisconnectEvent {
    data object UserDisconnectRequest : VpnDisconnectEvent
    data object BackendReachable : VpnDisconnectEvent
    data class BackendTemporarilyUnavailable(val message: String) : VpnDisconnectEvent
    data class LicenseStatusUpdated(val status: LicenseStatusUi) : VpnDisconnectEvent
    data class BackendForceDisconnectRequest(val reason: String) : VpnDisconnectEvent
    data class LocalDisconnected(val reason: String) : VpnDisconnectEvent
}
