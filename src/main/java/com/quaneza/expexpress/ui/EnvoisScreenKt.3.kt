/*
 * Writes a new set of selected noSuivi values into a Compose state, adding or removing either a
 * whole list of envois or a single one.
 */
package com.quaneza.expexpress.ui

import androidx.compose.runtime.MutableState
import com.quaneza.expexpress.data.EnvoiLocal

private fun toggleAllEnvois(
    selection: Set<String>,
    envois: List<EnvoiLocal>,
    selectionBrute: MutableState<Set<String>>,
    tous: Boolean
) {
    // Set arithmetic ignores duplicates, so adding an already selected noSuivi or removing an
    // absent one leaves the selection unchanged.
    val set = if (tous) {
        selection + envois.map { it.noSuivi }
    } else {
        selection - envois.map { it.noSuivi }.toSet()
    }
    selectionBrute.value = set
}

private fun toggleEnvoi(
    selection: Set<String>,
    envoi: EnvoiLocal,
    selectionBrute: MutableState<Set<String>>,
    it: Boolean
) {
    selectionBrute.value =
        if (it) selection + envoi.noSuivi else selection - envoi.noSuivi
}
