/*
 * Maps each preferences snapshot from the upstream flow to the stored license key, so there is one
 * string emission per upstream emission.
 */
package com.rallezo.app.data.local

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Поток ключа лицензии: пустая строка, если ключ не сохранён.
 */
public class AppStorageObserveLicenseKeyInlinedMapClosure(
  private val upstream: Flow<Preferences>,
  private val storage: AppStorage
) : Flow<String> {
  public override suspend fun collect(collector: FlowCollector<String>) {
    upstream.collect {
      val value = it[storage.licenseKey] ?: ""
      // Emits even when the key has not changed, because nothing here removes repeated values.
      collector.emit(value)
    }
  }
}
