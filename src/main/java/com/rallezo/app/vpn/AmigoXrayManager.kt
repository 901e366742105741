/*
 * Drives AmigoXrayVpnService through start and stop intents and learns the outcome only by polling
 * the service's static `isRunning` and `lastError` state. `connectAndWait` first forces a stop,
 * then makes up to two start attempts. Each attempt polls until the service is running, then waits
 * through a stability window and checks again. Traffic figures are this app UID's byte counters
 * minus baselines kept in the companion object. `startOnce` and the service callbacks reset those
 * baselines.
 */
package com.rallezo.app.vpn

import android.content.Context
import android.content.Intent
import android.net.TrafficStats
import android.os.Process
import com.rallezo.app.logging.LogRepository
import java.util.Locale
import kotlinx.coroutines.delay

class AmigoXrayManager(private val context: Context) {

    /**
     * Returns true only when an attempt reaches a stable running state. A second attempt is made
     * only when the first fails with a message that `isRetriableStartupFailure` accepts.
     */
    suspend fun connectAndWait(configJson: String, profileName: String): Boolean {
        cleanupBeforeStart("pre_start_cleanup")

        var lastFailure = ""
        repeat(2) { attemptIndex ->
            val attempt = attemptIndex + 1
            val ok = startOnce(configJson = configJson, profileName = profileName, attempt = attempt)
            if (ok) return true

            // When the service reported no error, a placeholder message is used. It contains
            // "runtime did not reach", which `isRetriableStartupFailure` treats as retriable.
            lastFailure = AmigoXrayVpnService.lastError().ifBlank { "runtime did not reach stable RUNNING" }
            val shouldRetry = attempt == 1 && isRetriableStartupFailure(lastFailure)
            if (!shouldRetry) {
                return false
            }

            LogRepository.log(
                "Stealth startup attempt $attempt failed with stale local runtime/TUN symptom; cleanup and retry once: $lastFailure"
            )
            // The retry begins only after a full stop-and-wait and a 700 ms pause, so the new
            // attempt does not overlap the old instance.
            disconnectAndWait("startup_retry_cleanup")
            delay(700)
        }

        LogRepository.log("Stealth runtime did not report stable RUNNING after retry: $lastFailure")
        return false
    }

    /**
     * Clearing the error after the stop keeps a stale error from the old instance from failing the
     * first poll in `startOnce`.
     */
    private suspend fun cleanupBeforeStart(reason: String) {
        val wasRunning = AmigoXrayVpnService.isRunning()
        LogRepository.log("Stealth pre-start cleanup: force stop previous Android TUN/libbox instance was_running=$wasRunning")
        val stopped = disconnectAndWait(reason)
        AmigoXrayVpnService.clearLastError()
        LogRepository.log("Stealth pre-start cleanup completed: stopped=$stopped running=${AmigoXrayVpnService.isRunning()}")
        delay(700)
    }

    private suspend fun startOnce(configJson: String, profileName: String, attempt: Int): Boolean {
        AmigoXrayVpnService.clearLastError()
        // Negative counter values, such as TrafficStats.UNSUPPORTED, become 0, so traffic is then
        // measured from a zero baseline.
        rxBase = TrafficStats.getUidRxBytes(Process.myUid()).takeIf { it >= 0 } ?: 0L
        txBase = TrafficStats.getUidTxBytes(Process.myUid()).takeIf { it >= 0 } ?: 0L

        val intent = Intent(context, AmigoXrayVpnService::class.java)
            .setAction(AmigoXrayVpnService.ACTION_START)
            .putExtra(AmigoXrayVpnService.EXTRA_CONFIG_JSON, configJson)
            .putExtra(AmigoXrayVpnService.EXTRA_PROFILE_NAME, profileName)

        LogRepository.log("Stealth runtime start attempt $attempt begin")
        context.startService(intent)

        // Poll for RUNNING, then wait a stability window before re-checking.
        var reachedRunning = false
        // 150 ticks of 200 ms give about 30 s. `isRunning` is checked before `lastError`, so a
        // service that is running and has also reported an error still enters the stability
        // window.
        for (tick in 0 until 150) {
            if (AmigoXrayVpnService.isRunning()) {
                // After 1.5 s both the running state and the error are read again, which catches a
                // runtime that stops soon after the TUN comes up.
                delay(1500)
                reachedRunning = true
                break
            }
            val err = AmigoXrayVpnService.lastError()
            if (err.isNotBlank()) {
                LogRepository.log("Stealth runtime start attempt $attempt failed: $err")
                return false
            }
            delay(200)
        }

        if (!reachedRunning) {
            LogRepository.log("Stealth runtime did not report RUNNING within 30s timeout on attempt $attempt")
            return false
        }
        val laterError = AmigoXrayVpnService.lastError()
        if (AmigoXrayVpnService.isRunning() && laterError.isBlank()) {
            LogRepository.log("Stealth runtime start attempt $attempt reached stable RUNNING")
            return true
        }
        if (laterError.isNotBlank()) {
            LogRepository.log("Stealth runtime became unstable after Android TUN establishment on attempt $attempt: $laterError")
        } else {
            LogRepository.log("Stealth runtime stopped during startup stability window on attempt $attempt")
        }
        return false
    }

    private fun isRetriableStartupFailure(message: String): Boolean {
        // Substrings are matched anywhere in the text, so "tun" also matches "tunnel" and "fd"
        // matches any word that contains it. A blank message counts as retriable.
        val m = message.lowercase(Locale.ROOT)
        if (m.isBlank()) return true
        return m.contains("already exists") ||
            m.contains("file exists") ||
            m.contains("busy") ||
            m.contains("address already in use") ||
            m.contains("tun") ||
            m.contains("vpn") ||
            m.contains("fd") ||
            m.contains("closed") ||
            m.contains("runtime did not reach") ||
            m.contains("runtime stopped")
    }

    /**
     * Sends the stop intent even when nothing is running. It then polls 50 times at 100 ms, about
     * 5 s, and makes one last check when the loop ends.
     */
    suspend fun disconnectAndWait(reason: String): Boolean {
        val intent = Intent(context, AmigoXrayVpnService::class.java)
            .setAction(AmigoXrayVpnService.ACTION_STOP)
            .putExtra(AmigoXrayVpnService.EXTRA_STOP_REASON, reason)
        context.startService(intent)
        repeat(50) {
            if (!AmigoXrayVpnService.isRunning()) return true
            delay(100)
        }
        return !AmigoXrayVpnService.isRunning()
    }

    fun isConnected(): Boolean = AmigoXrayVpnService.isRunning()

    fun trafficStats(): WireGuardTrafficStats {
        val rawRx = TrafficStats.getUidRxBytes(Process.myUid()).takeIf { it >= 0 } ?: 0L
        val rawTx = TrafficStats.getUidTxBytes(Process.myUid()).takeIf { it >= 0 } ?: 0L
        // Reports bytes since the baseline. For example, a baseline of 1000 and a counter of 1500
        // give 500. A counter that falls below its baseline is reported as 0.
        return WireGuardTrafficStats((rawRx - rxBase).coerceAtLeast(0L), (rawTx - txBase).coerceAtLeast(0L))
    }

    companion object {
        @Volatile private var rxBase: Long = 0L
        @Volatile private var txBase: Long = 0L

        /**
         * Replaces the baseline taken in `startOnce`, so counts start from the point the service
         * reports it has started.
         */
        fun onServiceStarted() {
            rxBase = safeUidRx()
            txBase = safeUidTx()
        }

        /**
         * With zero baselines, `trafficStats` reports the UID's raw totals.
         */
        fun onServiceStopped() {
            rxBase = 0L
            txBase = 0L
        }

        private fun safeUidRx(): Long =
            TrafficStats.getUidRxBytes(Process.myUid()).takeIf { it >= 0 } ?: 0L

        private fun safeUidTx(): Long =
            TrafficStats.getUidTxBytes(Process.myUid()).takeIf { it >= 0 } ?: 0L
    }
}
