/*
 * WireGuard backend tunnel with a fixed name that keeps the latest state passed to onStateChange,
 * starting as DOWN.
 */
package com.rallezo.app.vpn

import com.wireguard.android.backend.Tunnel

internal class AmigoTunnel(private val tunnelName: String) : Tunnel {

    /**
     * Volatile so a write in onStateChange is visible to reads on any thread.
     */
    @Volatile
    var currentState: Tunnel.State = Tunnel.State.DOWN
        private set

    override fun getName() = tunnelName

    override fun onStateChange(newState: Tunnel.State) {
        currentState = newState
    }
}
