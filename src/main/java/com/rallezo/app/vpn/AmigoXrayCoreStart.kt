/*
 * Starts the Stealth core inside AmigoXrayVpnService as a coroutine action that takes the scope it
 * is run in. A failed start is recorded in the service's shared state for AmigoXrayManager to
 * read, and the service is then torn down.
 */
package com.rallezo.app.vpn

import com.rallezo.app.logging.LogRepository
import kotlinx.coroutines.CoroutineScope

internal class AmigoXrayCoreStart(
    private val config: String,
    private val service: AmigoXrayVpnService,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            check(config.isNotBlank()) { "Stealth config is empty" }
            // Any earlier core is stopped first, and `stopping` is cleared only after that stop,
            // so the flag is false when the new core starts.
            service.stopCoreInternal("reload_before_start")
            service.stopping.set(false)
            service.startCoreInternal(config)
            LogRepository.log("Stealth core start requested; waiting for Android TUN establishment")
        } catch (t: Throwable) {
            val message = t.message ?: t.javaClass.simpleName
            // The error is stored before `running` is cleared, so the next poll in
            // AmigoXrayManager.startOnce fails at once instead of waiting out its timeout.
            AmigoXrayVpnService.lastErrorRef.set(message)
            LogRepository.log("Stealth runtime failed: ${t.javaClass.simpleName}: $message")
            AmigoXrayVpnService.running.set(false)
            AmigoXrayManager.onServiceStopped()
            service.stopCoreInternal("start_failed")
            service.stopSelf()
        }
    }
}
