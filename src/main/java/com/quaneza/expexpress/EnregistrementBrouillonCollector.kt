/*
 * Saves each emitted form as the local draft, but saves nothing while an existing envoi is being
 * edited.
 */
package com.quaneza.expexpress

import com.quaneza.expexpress.data.LocalStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

private class EnregistrementBrouillonCollector(
    private val viewModel: AppViewModel,
    private val scope: CoroutineScope
) : FlowCollector<NouvelEnvoiForm> {
    override suspend fun emit(value: NouvelEnvoiForm) {
        if (viewModel.envoiEnModification != null) {
            // Pas de brouillon pendant la modification d'un envoi existant.
            return
        }
        // A form that is not entame becomes null, and that null is still passed to saveBrouillon.
        val brouillon = value.takeIf { it.entame }
        // runCatching keeps a failed save from stopping collection.
        scope.runCatching { LocalStore.saveBrouillon(brouillon) }
    }
}
