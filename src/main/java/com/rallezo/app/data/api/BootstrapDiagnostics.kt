/*
 * Holds diagnostics logging settings, each with a fallback value, so BootstrapDiagnostics() alone
 * is a complete instance.
 */
package com.rallezo.app.data.api

data class BootstrapDiagnostics(
    val debug_logging_default: Boolean = true,
    val debug_logging_force: Boolean = false,
    val debug_log_retention_mb: Int = 10,
    val debug_log_max_archives: Int = 5,
    val open_logs_button_enabled: Boolean = true,
)
