/*
 * Wraps the view model's withdrawal acceptance as a parameterless callback object.
 */
package com.quaneza.expexpress.ui

import com.quaneza.expexpress.AppViewModel

private class AccepterRetraitAction(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() = viewModel.accepterRetrait()
}
