/*
 * String callback object passing the selected value unchanged to its matching view-model setter.
 */
package com.rallezo.app.ui

internal class SetObfuscationAction(
    private val viewModel: MainViewModel
) : (String) -> Unit {
    override fun invoke(obfuscation: String) {
        viewModel.setObfuscation(obfuscation)
    }
}
