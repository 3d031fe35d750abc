/*
 * Wraps the view model's send synchronisation as a parameterless callback object.
 */
package com.quaneza.expexpress.ui

import com.quaneza.expexpress.AppViewModel

private class SynchroniserEnvoisAction(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() = viewModel.synchroniserEnvois()
}
