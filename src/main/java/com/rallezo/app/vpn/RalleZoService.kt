/*
 * Runs the VPN's foreground side from intent actions. START posts the ongoing notification and
 * starts the heartbeat monitor, DISCONNECT forwards a user request to VpnDisconnectBus, and STOP
 * cancels the monitor and removes the service. Each monitor round sends traffic counters and turns
 * the answer into a bus event: a backend outage or recovery, a backend-ended session, or a new
 * license status. No path here stops the tunnel itself.
 */
package com.rallezo.app.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.rallezo.app.MainActivity
import com.rallezo.app.R
import com.rallezo.app.data.local.AppStorage
import com.rallezo.app.data.repository.AmigoRepository
import com.rallezo.app.logging.LogRepository
import com.rallezo.app.ui.uiText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/** Shows the ongoing VPN notification and owns the single active VPN monitor (heartbeat every 60 s). */
class RalleZoService : Service() {
    companion object {
        const val ACTION_START = "com.rallezo.app.vpn.START"
        const val ACTION_STOP = "com.rallezo.app.vpn.STOP"
        const val ACTION_DISCONNECT = "com.rallezo.app.vpn.DISCONNECT"
        const val EXTRA_SERVER_LABEL = "extra_server_label"
        const val EXTRA_CONNECTED_SINCE = "extra_connected_since"
        const val EXTRA_SESSION_TOKEN = "extra_session_token"
        const val EXTRA_SESSION_ID = "extra_session_id"
        const val EXTRA_SERVER_ID = "extra_server_id"

        private const val NOTIFICATION_ID = 8301
        private const val CHANNEL_ID = "rallezo_vpn"
        /**
         * One heartbeat a minute; the delay follows each round's work, so rounds are slightly more
         * than 60 s apart.
         */
        private const val HEARTBEAT_INTERVAL_MS = 60_000L
    }

    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * At most one monitor runs: each START cancels the previous job first, and STOP cancels and
     * clears it.
     */
    private var monitorJob: Job? = null
    private lateinit var storage: AppStorage
    private lateinit var repository: AmigoRepository
    private lateinit var wireGuardManager: AmigoWireGuardManager

    override fun onCreate() {
        super.onCreate()
        storage = AppStorage(applicationContext)
        repository = AmigoRepository(applicationContext)
        wireGuardManager = AmigoWireGuardManager(applicationContext)
        getSystemService(NotificationManager::class.java)
            ?.createNotificationChannel(NotificationChannel(CHANNEL_ID, "RalleZo VPN", NotificationManager.IMPORTANCE_LOW))
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                // Blocks the main thread until the stored language code is read, so the
                // notification is built in the user's language before startForeground.
                val texts = uiText(runBlocking { storage.readLanguageCode() })
                val notification = createNotification(
                    title = texts.vpnConnectedNotification,
                    serverLabel = intent.getStringExtra(EXTRA_SERVER_LABEL).orEmpty(),
                    connectedSince = intent.getLongExtra(EXTRA_CONNECTED_SINCE, System.currentTimeMillis()),
                    disconnectLabel = texts.disconnectAction,
                )
                // Android 14 and later require a foreground service type; older versions pass 0.
                val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE else 0
                ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, type)
                // Missing extras arrive as an empty token and ids of 0; a blank token makes
                // startMonitor leave no monitor running.
                startMonitor(
                    token = intent.getStringExtra(EXTRA_SESSION_TOKEN).orEmpty(),
                    sessionId = intent.getIntExtra(EXTRA_SESSION_ID, 0),
                    serverId = intent.getIntExtra(EXTRA_SERVER_ID, 0),
                )
            }
            ACTION_DISCONNECT -> {
                LogRepository.log("Notification disconnect action pressed")
                // Only posts the request: the service neither stops the tunnel nor leaves the
                // foreground here.
                VpnDisconnectBus.post(VpnDisconnectEvent.UserDisconnectRequest)
            }
            ACTION_STOP -> {
                // The loop is cancelled before the foreground ends, so no further round starts;
                // STOP_FOREGROUND_REMOVE also removes the notification.
                monitorJob?.cancel()
                monitorJob = null
                ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
        // If the system kills the service it is not recreated; only a new START with its extras
        // brings back the notification and monitor.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        serviceScope.cancel()
        super.onDestroy()
    }

    private fun startMonitor(token: String, sessionId: Int, serverId: Int) {
        monitorJob?.cancel()
        // The previous monitor is cancelled before this check, so a START with a blank token ends
        // monitoring rather than keeping the old one.
        if (token.isBlank()) {
            monitorJob = null
            return
        }
        LogRepository.log("VPN monitor started: session_id=$sessionId server_id=$serverId interval_ms=$HEARTBEAT_INTERVAL_MS")
        monitorJob = serviceScope.launch {
            // Tracks an earlier failure so BackendReachable is posted once, on the first success
            // after one or more failures.
            var backendFailed = false
            while (isActive) {
                val stats = wireGuardManager.trafficStats()
                val result = repository.sendHeartbeat(token, storage.getOrCreateDeviceUid(), stats.rxBytes, stats.txBytes)
                val payload = result.getOrNull()
                // A failed heartbeat posts BackendTemporarilyUnavailable in every failing round
                // but keeps looping, so the tunnel stays up and recovery is seen in a later round.
                // The text falls back to "Heartbeat failed" when the exception has no message.
                if (payload == null) {
                    backendFailed = true
                    VpnDisconnectBus.post(
                        VpnDisconnectEvent.BackendTemporarilyUnavailable(result.exceptionOrNull()?.message ?: "Heartbeat failed")
                    )
                } else {
                    if (backendFailed) {
                        backendFailed = false
                        VpnDisconnectBus.post(VpnDisconnectEvent.BackendReachable)
                    }
                    // Checked only on a successful payload; a non-null reason means the backend
                    // ended the session.
                    val reason = BackendDisconnectDetector.reason(payload)
                    if (reason != null) {
                        LogRepository.log("VPN monitor: backend ended the session: ${BackendDisconnectDetector.compactPayloadInfo(payload)}")
                        VpnDisconnectBus.post(VpnDisconnectEvent.BackendForceDisconnectRequest(reason))
                        // Ends the loop for good: after a backend-ended session no heartbeat is
                        // sent again, even though the service stays in the foreground.
                        return@launch
                    }
                    // Runs only while the session stands; the saved key is read afresh each round,
                    // and a null result posts nothing.
                    repository.extractLicenseStatusFromHeartbeatPayload(payload, storage.readLicenseKey())
                        ?.let { VpnDisconnectBus.post(VpnDisconnectEvent.LicenseStatusUpdated(it)) }
                }
                // The delay comes after the work, so the first heartbeat goes out as soon as the
                // monitor starts.
                delay(HEARTBEAT_INTERVAL_MS)
            }
        }
    }

    private fun createNotification(title: String, serverLabel: String, connectedSince: Long, disconnectLabel: String): Notification {
        val contentIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val disconnectIntent = PendingIntent.getService(
            this,
            1,
            Intent(this, RalleZoService::class.java).setAction(ACTION_DISCONNECT),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // setWhen with a chronometer shows the time elapsed since the connection began. setOngoing
        // keeps the notification from being swiped away, and setOnlyAlertOnce keeps re-posts
        // silent.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_logo)
            .setContentTitle(title)
            .setContentText(serverLabel)
            .setWhen(connectedSince)
            .setShowWhen(true)
            .setUsesChronometer(true)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(contentIntent)
            .addAction(0, disconnectLabel, disconnectIntent)
            .build()
    }
}
