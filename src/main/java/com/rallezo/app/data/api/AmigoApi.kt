/*
 * Declares the backend's HTTP calls for Retrofit: each suspend function sends one request relative
 * to the client's base URL and returns the JSON answer wrapped in ApiEnvelope, with status and
 * message beside the typed data.
 */
package com.rallezo.app.data.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/** The RalleZo backend: bootstrap, licences, VPN profiles and sessions. */
interface AmigoApi {
    /**
     * The only GET: all four values travel in the query string, not in a body.
     */
    @GET("bootstrap")
    suspend fun bootstrap(
        @Query("platform") platform: String,
        @Query("app_version") appVersion: String,
        @Query("client_platform") clientPlatform: String,
        @Query("client_version") clientVersion: String,
    ): ApiEnvelope<BootstrapData>

    @POST("license/activate")
    suspend fun activate(@Body body: LicenseDeviceRequest): ApiEnvelope<LicenseRuntimeData>

    @POST("license/status")
    suspend fun status(@Body body: LicenseDeviceRequest): ApiEnvelope<LicenseRuntimeData>

    @POST("license/unlink")
    suspend fun unlink(@Body body: LicenseUnlinkRequest): ApiEnvelope<LicenseUnlinkData>

    @POST("license/lease")
    suspend fun leaseLicense(@Body body: LicenseLeaseRequest): ApiEnvelope<LicenseLeaseData>

    @POST("vpn/profile")
    suspend fun vpnProfile(@Body body: VpnProfileRequest): ApiEnvelope<VpnProfileData>

    /**
     * Takes the same body as vpnProfile but answers with a single peer.
     */
    @POST("vpn/apply-peer")
    suspend fun applyPeer(@Body body: VpnProfileRequest): ApiEnvelope<VpnPeerDto>

    @POST("session/start")
    suspend fun startSession(@Body body: SessionStartRequest): ApiEnvelope<SessionStartData>

    /**
     * Heartbeat data stays an untyped map, so keys without a declared type, such as disconnect
     * flags, still reach the caller.
     */
    @POST("session/heartbeat")
    suspend fun sessionHeartbeat(@Body body: SessionHeartbeatRequest): ApiEnvelope<Map<String, Any?>>

    @POST("session/stop")
    suspend fun stopSession(@Body body: SessionStopRequest): ApiEnvelope<Any>

    @POST("traffic/report")
    suspend fun trafficReport(@Body body: TrafficReportRequest): ApiEnvelope<Any>
}
