/*
 * Pairs the app configuration with the list of publicly listed countries.
 */
package com.rallezo.app.data.repository

import com.rallezo.app.data.model.AppConfigUi
import com.rallezo.app.data.model.CountryUi

data class BootstrapUi(
    val config: AppConfigUi,
    val publicCountries: List<CountryUi>
)
