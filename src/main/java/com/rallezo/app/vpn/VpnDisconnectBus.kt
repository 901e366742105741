package com.rallezo.app.vpn

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** Carries VPN disconnect and monitor events from RalleZoService to the UI. */
object VpnDisconnectBus {
    private val mutableEvents = MutableSharedFlow<VpnDisconnectEvent>(extraBufferCapacity = 16)
    val events: SharedFlow<VpnDisconnectEvent> = mutableEvents.asSharedFlow()

    fun post(event: VpnDisconnectEvent) {
        // Posting never suspends. With no collector, or 16 events already waiting, the event is
        // lost.
        mutableEvents.tryEmit(event)
    }
}
