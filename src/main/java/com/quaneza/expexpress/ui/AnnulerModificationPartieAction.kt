/*
 * Wraps the view model's modification cancellation as a parameterless callback object.
 */
package com.quaneza.expexpress.ui

import com.quaneza.expexpress.AppViewModel

private class AnnulerModificationPartieAction(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() = viewModel.annulerModification()
}
