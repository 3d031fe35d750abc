/*
 * Wraps the same view model cancellation as AnnulerModificationPartieAction, as a parameterless
 * callback.
 */
package com.quaneza.expexpress.ui

import com.quaneza.expexpress.AppViewModel

private class AnnulerModificationRecapitulatifAction(
    private val viewModel: AppViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.annulerModification()
}
