/*
 * Holds at most one failure listener; notify invokes it on the caller's thread, and clearListener
 * with a callback clears only if that exact instance is still set.
 */
package com.rallezo.app.vpn

object OpenVpnWsRelayFailureBus {
    @Volatile
    private var listener: ((OpenVpnWsRelayFailureEvent) -> Unit)? = null

    fun setListener(callback: ((OpenVpnWsRelayFailureEvent) -> Unit)?) {
        listener = callback
    }

    fun clearListener(callback: ((OpenVpnWsRelayFailureEvent) -> Unit)? = null) {
        if (callback == null || listener === callback) {
            listener = null
        }
    }

    internal fun notify(event: OpenVpnWsRelayFailureEvent) {
        listener?.invoke(event)
    }
}
