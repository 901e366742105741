/*
 * Wraps a suspend block as a coroutine body that marks the UI busy, clears the error text and
 * refreshes logs before running it. Any Throwable from the block is logged and reported through
 * pushError, with a fallback message when it has none.
 */
package com.rallezo.app.ui

import com.rallezo.app.logging.LogRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

internal class ConnectionOperation(
    private val operationId: Int,
    private val label: String,
    private val model: MainViewModel,
    private val block: suspend () -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        LogRepository.log("Connection operation begin: id=$operationId label=$label")
        model._uiState.update { it.copy(isBusy = true, errorText = null, logs = LogRepository.readLogs()) }
        try {
            block()
            LogRepository.log("Connection operation end: id=$operationId label=$label")
        } catch (t: Throwable) {
            LogRepository.log("Connection operation crashed: id=$operationId label=$label ${t.javaClass.simpleName}: ${t.message}")
            model.pushError(t.message ?: "Connection operation failed")
        } finally {
            // Runs on success, failure and cancellation alike, resetting the job reference and
            // active flag before busy is cleared.
            model.connectionOperationJob = null
            model.connectionOperationActive.set(false)
            model._uiState.update {
                it.copy(
                    isBusy = false,
                    logs = LogRepository.readLogs(),
                )
            }
        }
    }
}
