/*
 * Country record whose fields are all nullable and default to null.
 */
package com.rallezo.app.data.api

data class CountryDto(
    val country_id: Int? = null,
    val country_code: String? = null,
    val country_name: String? = null,
    val name: String? = null,
)
