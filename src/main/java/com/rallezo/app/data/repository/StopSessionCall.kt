/*
 * Reports the end of a session with its traffic counters and a reason, returning only success or
 * failure. invoke logs the reason, sends a SessionStopRequest through repository.api.stopSession
 * and checks the reply with requireData. Exceptions become failures via repository.mapThrowable.
 */
package com.rallezo.app.data.repository

import com.rallezo.app.data.api.SessionStopRequest
import com.rallezo.app.logging.LogRepository
import kotlinx.coroutines.CoroutineScope

internal class StopSessionCall(
    private val reason: String,
    private val repository: AmigoRepository,
    private val sessionToken: String,
    private val deviceUid: String,
    private val rxBytes: Long,
    private val txBytes: Long
) : suspend (CoroutineScope) -> Result<Unit> {

    override suspend fun invoke(scope: CoroutineScope): Result<Unit> {
        return runCatching {
            LogRepository.log("Session stop requested: reason=$reason")
            // The token and device id are sent untrimmed, unlike the license key in the start and
            // profile calls.
            val response = repository.api.stopSession(
                SessionStopRequest(
                    session_token = sessionToken,
                    device_uid = deviceUid,
                    rx_bytes = rxBytes,
                    tx_bytes = txBytes,
                    reason = reason
                )
            )
            with(repository) { response.requireData() }
            Unit
        }.fold(
            onSuccess = { Result.success(it) },
            onFailure = { Result.failure(repository.mapThrowable(it)) }
        )
    }
}
