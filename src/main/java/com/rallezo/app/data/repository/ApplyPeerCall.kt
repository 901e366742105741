/*
 * Sends an apply-peer request built from the captured server, transport and device values, and
 * reports only success or failure. invoke logs, builds a VpnProfileRequest, calls
 * repository.api.applyPeer and checks the reply with requireData. Any exception on that path
 * becomes a failed Result through repository.mapThrowable.
 */
package com.rallezo.app.data.repository

import com.rallezo.app.data.api.VpnProfileRequest
import com.rallezo.app.logging.LogRepository
import kotlinx.coroutines.CoroutineScope

internal class ApplyPeerCall(
    private val serverId: Int,
    private val transportCode: String,
    private val obfuscationCode: String,
    private val repository: AmigoRepository,
    private val licenseKey: String,
    private val deviceUid: String,
    private val deviceName: String,
    private val platform: String,
    private val appVersion: String,
    private val clientPrivateKey: String?,
    private val clientPublicKey: String?
) : suspend (CoroutineScope) -> Result<Unit> {

    override suspend fun invoke(scope: CoroutineScope): Result<Unit> {
        return runCatching {
            LogRepository.log("Apply peer requested: server_id=$serverId transport=$transportCode obfuscation=$obfuscationCode")
            // Only the license key is trimmed, so " KEY-1 " is sent as "KEY-1"; the nullable
            // client keys pass through as given.
            val body = VpnProfileRequest(
                license_key = licenseKey.trim(),
                device_uid = deviceUid,
                device_name = deviceName,
                platform = platform,
                app_version = appVersion,
                server_id = serverId,
                transport_code = transportCode,
                obfuscation_code = obfuscationCode,
                client_private_key = clientPrivateKey,
                client_public_key = clientPublicKey
            )

            val response = repository.api.applyPeer(body)
            // The checked data is discarded; only an exception thrown here changes the outcome.
            with(repository) { response.requireData() }

            Unit
        }.fold(
            onSuccess = { Result.success(it) },
            onFailure = { Result.failure(repository.mapThrowable(it)) }
        )
    }
}
