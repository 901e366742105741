package com.rallezo.app.data.local

import com.rallezo.app.data.model.CountryUi
import com.google.gson.reflect.TypeToken

/**
 * Тип списка стран для десериализации кэша через Gson.
 */
public class AppStorageReadCachedLicensedCountryCatalogTypeClosure2x1 internal constructor() :
  TypeToken<List<CountryUi>>()
