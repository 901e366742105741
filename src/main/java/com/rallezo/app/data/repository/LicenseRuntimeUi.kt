/*
 * Holds the license status together with its list of countries.
 */
package com.rallezo.app.data.repository

import com.rallezo.app.data.model.CountryUi
import com.rallezo.app.data.model.LicenseStatusUi

data class LicenseRuntimeUi(
    val licenseStatus: LicenseStatusUi,
    val countries: List<CountryUi>,
)
