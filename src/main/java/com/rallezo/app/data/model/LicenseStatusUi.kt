/*
 * Carries display-ready license details; the defaults describe an unactivated, disabled license
 * with blank codes and no expiry.
 */
package com.rallezo.app.data.model

/**
 * The remainingSeconds backing field is marked JVM transient.
 */
data class LicenseStatusUi(
    val keyMasked: String = "—",
    val planLabel: String = "Не активирован",
    val planTypeCode: String = "",
    val statusCode: String = "",
    val daysLeftText: String = "",
    val statusText: String = "Отключено", // человекочитаемый текст статуса лицензии
    val expiresAt: String? = null,        // дата окончания
    @Transient val remainingSeconds: Long? = null
)
