/*
 * Wraps the view model's form reset as a parameterless callback object.
 */
package com.quaneza.expexpress.ui

import com.quaneza.expexpress.AppViewModel

private class ReinitialiserFormulaireAction(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() = viewModel.reinitialiserFormulaire()
}
