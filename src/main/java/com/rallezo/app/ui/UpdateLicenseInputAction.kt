/*
 * String callback object forwarding each new input value unchanged to updateLicenseInput.
 */
package com.rallezo.app.ui

internal class UpdateLicenseInputAction(
    private val viewModel: MainViewModel
) : (String) -> Unit {
    override fun invoke(input: String) {
        viewModel.updateLicenseInput(input)
    }
}
