/*
 * Holds the body of a one-shot expiry timer launched in a coroutine scope, which the body itself
 * ignores.
 */
package com.rallezo.app.ui

import com.rallezo.app.logging.LogRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** Waits for the given delay, then applies the local license expiry. */
internal class MainViewModelScheduleLocalLicenseExpiryClosure(
    private val delayMs: Long,
    private val model: MainViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Cancelling the coroutine during this wait skips both the log and the expiry.
        delay(delayMs)
        LogRepository.log("Local license expiry watchdog fired after ${delayMs}")
        model.applyLocalLicenseExpiry("watchdog_timer")
    }
}
