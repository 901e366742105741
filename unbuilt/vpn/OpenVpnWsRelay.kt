/*
 * Relays one local OpenVPN TCP connection over a WebSocket to a remote host. start binds a
 * loopback listener and hands off to a worker that accepts a single client and opens the
 * WebSocket. A second task waits for the WebSocket to open, then pumps TCP bytes into binary
 * frames, while OkHttp's listener writes incoming frames back to the socket. Volatile fields hold
 * flags and timestamps that healthSnapshot reads from any thread. Every error path ends in
 * close(), which runs once, and notifyUnexpectedFailure publishes at most one failure per instance
 * unless the relay is already stopped or markExpectedStop was called first.
 */
package com.rallezo.app.vpn

import android.content.Context
import android.net.TrafficStats
import com.rallezo.app.logging.LogRepository
import com.rallezo.app.net.ControlPlaneNetworking
import java.io.Closeable
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import javax.net.SocketFactory
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

class OpenVpnWsRelay(
    private val context: Context,
    private val spec: OpenVpnWsRelaySpec,
) : Closeable {
    /**
     * Distinct per instance from the shared counter (the first relay gets 1), so log lines from an
     * old relay and its replacement can be told apart.
     */
    private val generationId = NEXT_GENERATION_ID.incrementAndGet()
    private val appContext = context.applicationContext
    /**
     * Runs the accept task and the TCP-to-WebSocket pump; close() shuts it down with interrupts.
     */
    private val executor = Executors.newCachedThreadPool()
    private val stopped = AtomicBoolean(false)
    /**
     * Lets only the first unexpected failure of this relay reach the bus.
     */
    private val failureNotified = AtomicBoolean(false)
    /**
     * Non-blank after markExpectedStop; while set, failures are logged but not published.
     */
    @Volatile private var expectedStopReason: String = ""
    @Volatile private var serverSocket: ServerSocket? = null
    @Volatile private var clientSocket: Socket? = null
    @Volatile private var webSocket: WebSocket? = null
    /**
     * Epoch millis; 0 means never set, which ageMs reports as -1.
     */
    @Volatile private var lastActivityAtMs: Long = 0L
    @Volatile private var lastWebSocketOpenAtMs: Long = 0L
    @Volatile private var lastFailureAtMs: Long = 0L
    @Volatile private var webSocketOpen: Boolean = false
    @Volatile private var localClientAccepted: Boolean = false

    /**
     * 0 until start has bound the listener.
     */
    val localPort: Int
        get() = serverSocket?.localPort ?: 0

    val isRunning: Boolean
        get() = !stopped.get()

    /**
     * Call before close() for planned stops; a blank reason is stored as "expected_stop" so the
     * suppression check still sees a non-blank value.
     */
    fun markExpectedStop(reason: String) {
        expectedStopReason = reason.ifBlank { "expected_stop" }
    }

    private fun notifyUnexpectedFailure(
        reason: String,
        error: Throwable? = null,
        detail: String = "",
    ) {
        // Stopped relays stay silent and expected stops are only logged; the compareAndSet admits
        // one caller even when the WebSocket listener and the pump thread fail at the same moment.
        if (stopped.get()) return
        if (expectedStopReason.isNotBlank()) {
            LogRepository.log("OpenVPN HTTPS-WS relay unexpected failure suppressed: reason=$reason expected_stop=$expectedStopReason detail=${detail.ifBlank { error?.message ?: "" }}")
            return
        }
        if (!failureNotified.compareAndSet(false, true)) return
        // Without explicit detail this builds, for example, "IOException: Broken pipe", or
        // "event:" after trimming when there is no error.
        val effectiveDetail = detail.ifBlank {
            buildString {
                append(error?.javaClass?.simpleName ?: "event")
                append(": ")
                append(error?.message ?: "")
            }
        }.trim()
        // Read once so the log line and the event carry the same port.
        val port = localPort
        LogRepository.log("OpenVPN HTTPS-WS relay unexpected failure event: generation=$generationId reason=$reason local_port=$port host=${spec.host} detail=$effectiveDetail")
        OpenVpnWsRelayFailureBus.notify(
            OpenVpnWsRelayFailureEvent(
                reason = reason,
                detail = effectiveDetail,
                localPort = port,
                host = spec.host,
            )
        )
    }

    /**
     * Ages are in milliseconds: with nowMs=10_000 and lastActivityAtMs=9_500 the activity age is
     * 500, and a timestamp still at 0 gives -1.
     */
    fun healthSnapshot(nowMs: Long = System.currentTimeMillis()): OpenVpnWsRelayHealth {
        return OpenVpnWsRelayHealth(
            isRunning = isRunning,
            localPort = localPort,
            localClientAccepted = localClientAccepted,
            webSocketOpen = webSocketOpen,
            lastActivityAgeMs = nowMs.ageMs(lastActivityAtMs),
            webSocketOpenAgeMs = nowMs.ageMs(lastWebSocketOpenAtMs),
            lastFailureAgeMs = nowMs.ageMs(lastFailureAtMs),
        )
    }

    /**
     * A timestamp later than now, as after a clock change, gives 0 rather than a negative age.
     */
    private fun Long.ageMs(timestampMs: Long): Long {
        if (timestampMs <= 0L) return -1L
        return (this - timestampMs).coerceAtLeast(0L)
    }

    fun start(localPort: Int = 0): Int {
        val listenSocket = ServerSocket(localPort.coerceAtLeast(0), 1, InetAddress.getByName("127.0.0.1"))
        serverSocket = listenSocket
        lastActivityAtMs = System.currentTimeMillis()
        LogRepository.log("OpenVPN HTTPS-WS relay starting: generation=$generationId local=127.0.0.1:${listenSocket.localPort} target=wss://${spec.host}:${spec.port}${normalizedPath()} ws_host=${spec.wsHost.ifBlank { "-" }} sni=${spec.sniHost.ifBlank { spec.host }} verify_tls=${spec.verifyTls}")
        executor.execute { acceptOneClient(listenSocket) }
        // Returns the port actually bound, which differs from the argument when 0 was passed.
        return listenSocket.localPort
    }

    /**
     * Accepts exactly once; later connections to the port are never accepted.
     */
    private fun acceptOneClient(listenSocket: ServerSocket) {
        try {
            val accepted = listenSocket.accept()
            tagSocketQuietly(accepted, "accepted_local_openvpn_socket")
            // Stored before the stopped check so close() can close it; if close() already ran, it
            // is closed here instead.
            clientSocket = accepted
            if (stopped.get()) {
                closeQuietly(accepted)
                return
            }
            localClientAccepted = true
            lastActivityAtMs = System.currentTimeMillis()
            LogRepository.log("OpenVPN HTTPS-WS relay accepted local OpenVPN socket: generation=$generationId")
            connectWebSocketAndPipe(accepted)
        } catch (e: Throwable) {
            if (!stopped.get()) {
                LogRepository.log("OpenVPN HTTPS-WS relay accept failed: ${e.javaClass.simpleName}: ${e.message}")
                notifyUnexpectedFailure("accept_failed", e)
            }
            close()
        }
    }

    private fun connectWebSocketAndPipe(socket: Socket) {
        val opened = CountDownLatch(1)
        val failed = AtomicBoolean(false)
        val underlayNetwork = ControlPlaneNetworking.underlyingNetwork(appContext)
        // A read timeout of 0 lets the tunnel stay idle indefinitely while 20-second pings detect
        // a dead link; DNS and sockets use the underlying network when one is returned, otherwise
        // system defaults.
        val client = OkHttpClient.Builder()
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .pingInterval(20, TimeUnit.SECONDS)
            .dns(UnderlayDns(underlayNetwork))
            .socketFactory(TaggedSocketFactory(underlayNetwork?.socketFactory ?: SocketFactory.getDefault()))
            .build()
        val request = Request.Builder()
            .url("wss://${spec.host}:${spec.port}${normalizedPath()}")
            .header("User-Agent", "RalleZo-Android-OpenVPN-WS")
            .header("X-RalleZo-Transport", "openvpn-https-ws")
            .apply {
                // wsHost overrides the Host header; when blank the URL host is used, and if both
                // are blank no header is set.
                val wsHost = spec.wsHost.ifBlank { spec.host }
                if (wsHost.isNotBlank()) header("Host", wsHost)
            }
            .build()
        // Only the binary onMessage is overridden, so text frames fall to WebSocketListener's
        // empty default.
        val listener = object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                val nowMs = System.currentTimeMillis()
                webSocketOpen = true
                lastWebSocketOpenAtMs = nowMs
                lastActivityAtMs = nowMs
                LogRepository.log("OpenVPN HTTPS-WS relay connected: generation=$generationId code=${response.code} network=${underlayNetwork ?: "system"}")
                // Releases the waiting pump; onFailure releases it too, with failed set.
                opened.countDown()
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                try {
                    lastActivityAtMs = System.currentTimeMillis()
                    // Each frame is written and flushed straight to the local socket on OkHttp's
                    // reader thread.
                    socket.getOutputStream().write(bytes.toByteArray())
                    socket.getOutputStream().flush()
                } catch (e: Throwable) {
                    if (!stopped.get()) {
                        LogRepository.log("OpenVPN HTTPS-WS relay ws->tcp failed: generation=$generationId ${e.javaClass.simpleName}: ${e.message}")
                        notifyUnexpectedFailure("ws_to_tcp_failed", e)
                    }
                    close()
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                failed.set(true)
                webSocketOpen = false
                lastFailureAtMs = System.currentTimeMillis()
                opened.countDown()
                if (!stopped.get()) {
                    val detail = "code=${response?.code ?: 0} ${t.javaClass.simpleName}: ${t.message}"
                    LogRepository.log("OpenVPN HTTPS-WS relay websocket failed: generation=$generationId $detail")
                    notifyUnexpectedFailure("websocket_failed", t, detail)
                }
                close()
            }

            // Even a normal close from the server counts as an unexpected failure unless the relay
            // is stopping.
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                webSocketOpen = false
                lastFailureAtMs = System.currentTimeMillis()
                if (!stopped.get()) {
                    val detail = "code=$code reason=$reason"
                    LogRepository.log("OpenVPN HTTPS-WS relay websocket closed: generation=$generationId $detail")
                    notifyUnexpectedFailure("websocket_closed", detail = detail)
                }
                close()
            }
        }
        // Traffic stats tag "AMGV" for the relay's sockets.
        TrafficStats.setThreadStatsTag(0x414D4756)
        webSocket = client.newWebSocket(request, listener)
        // Covers close() running while newWebSocket was being set up, when close() still saw a
        // null webSocket.
        if (stopped.get()) webSocket?.cancel()
        executor.execute {
            try {
                // Waits up to 15 seconds; a timeout or onFailure ends the pump before any bytes
                // are read, reported as tcp_to_ws_failed unless onFailure already claimed the
                // single notification.
                if (!opened.await(15, TimeUnit.SECONDS) || failed.get()) {
                    throw IOException("WebSocket did not open")
                }
                pipeTcpToWebSocket(socket)
            } catch (e: Throwable) {
                if (!stopped.get()) {
                    LogRepository.log("OpenVPN HTTPS-WS relay tcp->ws failed: generation=$generationId ${e.javaClass.simpleName}: ${e.message}")
                    notifyUnexpectedFailure("tcp_to_ws_failed", e)
                }
                close()
            }
        }
    }

    private fun pipeTcpToWebSocket(socket: Socket) {
        val input = socket.getInputStream()
        // Each read of up to 16 KiB becomes one binary frame, so a 1,500-byte read sends one
        // 1,500-byte message.
        val buffer = ByteArray(16 * 1024)
        while (!stopped.get()) {
            val read = input.read(buffer)
            if (read < 0) {
                if (!stopped.get()) {
                    // Reported before breaking, so a later onClosed report is dropped by
                    // failureNotified.
                    notifyUnexpectedFailure("tcp_eof", detail = "local OpenVPN TCP socket closed")
                }
                break
            }
            if (read == 0) continue
            lastActivityAtMs = System.currentTimeMillis()
            val sent = webSocket?.send(ByteString.of(buffer, 0, read)) ?: false
            // A false return from send becomes an exception so the caller's catch reports
            // tcp_to_ws_failed and closes the relay.
            if (!sent) throw IOException("WebSocket send returned false")
        }
        LogRepository.log("OpenVPN HTTPS-WS relay local OpenVPN socket EOF: generation=$generationId expected_stop=${expectedStopReason.ifBlank { "-" }}")
        // Sends a normal 1000 close when the loop ends, whether by EOF or because stopped became
        // true.
        webSocket?.close(1000, "tcp eof")
    }

    private fun normalizedPath(): String {
        // For example " ws " gives "/ws", and a blank path gives "/ovpn-ws".
        val raw = spec.path.trim().ifBlank { "/ovpn-ws" }
        return if (raw.startsWith("/")) raw else "/$raw"
    }

    override fun close() {
        // Only the first caller proceeds; stopped is set before the sockets are closed so the
        // callbacks and catch blocks those closes trigger see it and stay silent.
        if (!stopped.compareAndSet(false, true)) return
        webSocketOpen = false
        localClientAccepted = false
        lastFailureAtMs = System.currentTimeMillis()
        runCatching { webSocket?.close(1000, "relay stopped") }
        runCatching { clientSocket?.close() }
        runCatching { serverSocket?.close() }
        // Interrupts the accept and pump threads if they are still running.
        executor.shutdownNow()
        LogRepository.log("OpenVPN HTTPS-WS relay stopped: generation=$generationId expected_stop=${expectedStopReason.ifBlank { "-" }}")
    }

    companion object {
        /**
         * Shared by all instances, so each relay's generation id is unique for the process.
         */
        private val NEXT_GENERATION_ID = AtomicLong(0L)
    }
}
