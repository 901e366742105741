/*
 * Collects a stream of strings and stores each one as savedLicenseKey in the model's UI state,
 * replacing the previous value.
 */
package com.rallezo.app.ui

import kotlinx.coroutines.flow.FlowCollector

internal class MainViewModelClosure1x1(private val model: MainViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        model._uiState.value = model._uiState.value.copy(savedLicenseKey = value)
    }
}
