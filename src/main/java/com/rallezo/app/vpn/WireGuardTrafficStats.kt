/*
 * Holds received and transmitted byte counts, both defaulting to zero.
 */
package com.rallezo.app.vpn

data class WireGuardTrafficStats(
    val rxBytes: Long = 0,
    val txBytes: Long = 0
)
