/*
 * Acts as the suspend edit block for a preferences transaction: it gets the mutable preferences
 * and sets one key to the given value.
 */
package com.rallezo.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

// Записывает созданный идентификатор устройства в настройки.
internal class AppStorageGetOrCreateDeviceUidClosure2(
  private val storage: AppStorage,
  private val created: String
) : suspend (MutablePreferences) -> Unit {
  public override suspend operator fun invoke(it: MutablePreferences) {
    // Replaces any earlier value stored under this key.
    it[storage.deviceUid] = created
  }
}
