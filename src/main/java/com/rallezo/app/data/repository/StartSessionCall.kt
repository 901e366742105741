/*
 * Starts a backend session and returns its runtime details. invoke sends a SessionStartRequest
 * through repository.api.startSession, checks the reply with requireData and insists on a
 * non-blank session token. Any failure, a blank token included, comes back as a Result failure
 * from repository.mapThrowable.
 */
package com.rallezo.app.data.repository

import com.rallezo.app.data.api.SessionStartRequest
import com.rallezo.app.logging.LogRepository
import kotlinx.coroutines.CoroutineScope

internal class StartSessionCall(
    private val serverId: Int,
    private val transportCode: String,
    private val repository: AmigoRepository,
    private val licenseKey: String,
    private val deviceUid: String,
    private val deviceName: String,
    private val platform: String,
    private val appVersion: String
) : suspend (CoroutineScope) -> Result<SessionRuntimeUi> {

    override suspend fun invoke(scope: CoroutineScope): Result<SessionRuntimeUi> {
        return runCatching {
            LogRepository.log("Session start requested: server_id=$serverId transport=$transportCode")
            val body = SessionStartRequest(
                license_key = licenseKey.trim(),
                device_uid = deviceUid,
                device_name = deviceName,
                platform = platform,
                app_version = appVersion,
                server_id = serverId,
                transport_code = transportCode
            )

            val response = repository.api.startSession(body)
            val data = with(repository) { response.requireData() }
            // Trims the token and treats null as empty, so "  abc " becomes "abc", while null or "
            // " both reach the blank check and throw.
            val token = data.session_token?.trim().orEmpty()
            if (token.isBlank()) {
                throw IllegalStateException("Backend did not return session_token")
            }

            // Defaults: a null session_id becomes 0, a null server_id keeps the requested id (7
            // stays 7), and a null started_at becomes an empty string.
            SessionRuntimeUi(
                sessionToken = token,
                sessionId = data.session_id ?: 0,
                serverId = data.server_id ?: serverId,
                startedAt = data.started_at.orEmpty()
            )
        }.fold(
            onSuccess = { Result.success(it) },
            onFailure = { Result.failure(repository.mapThrowable(it)) }
        )
    }
}
