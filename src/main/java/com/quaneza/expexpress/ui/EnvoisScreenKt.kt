/*
 * Builds the action row for the current selection of envoi tracking numbers; every button hands
 * the selection to AppViewModel, and the buttons are disabled while vm.occupe is true.
 */
package com.quaneza.expexpress.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quaneza.expexpress.AppViewModel

// Action row of the envois screen: the selection summary, the icon button and the buttons
// that validate, print, export and delete the selected envois.
@Composable
private fun FlowRowScope.envoisActions(
    selection: Set<String>, vm: AppViewModel,
    selectionBrute: MutableState<Set<String>>,
    confirmerSuppression: MutableState<Boolean>
) {
    // Clearing writes an empty set to the shared raw selection state, so every composable reading
    // it recomposes with nothing selected.
    IconButton(onClick = { selectionBrute.value = emptySet() }, content = { Icon(AppIcons.fermer, null) })
    // The lambdas below capture this list, so each action uses the selection as of the latest
    // composition.
    val sel = selection.toList()
    // Tracking numbers with no matching envoi are dropped here; for example, three selected ids
    // with two matches holding 2 and 4 colis show "3 sélectionné(s) · 6 colis".
    val choisis = vm.envois.filter { it.noSuivi in selection }
    Text("${selection.size} sélectionné(s) · ${choisis.sumOf { it.nbColis }} colis", modifier = Modifier.align(Alignment.CenterVertically), color = MaterialTheme.colorScheme.onPrimaryContainer, style = MaterialTheme.typography.titleSmall)
    Spacer(Modifier.width(8.dp))
    BoutonDegrade("Valider", { vm.validerEnvois(sel) }, modifier = Modifier.align(Alignment.CenterVertically), icon = AppIcons.cercleCoche, height = 36.dp, enabled = !vm.occupe)
    // Both label buttons call the same method, and only the boolean differs: false here, true for
    // Imprimer.
    BoutonDoux("Voir les étiquettes", { vm.imprimerEtiquettes(sel, false) }, modifier = Modifier.align(Alignment.CenterVertically), icon = AppIcons.file, height = 36.dp, containerColor = surfaceCarte, enabled = !vm.occupe)
    BoutonDoux("Imprimer", { vm.imprimerEtiquettes(sel, true) }, modifier = Modifier.align(Alignment.CenterVertically), icon = AppIcons.printer, height = 36.dp, containerColor = surfaceCarte, enabled = !vm.occupe)
    // Export receives the matched envoi objects rather than the id list.
    BoutonDoux("Exporter", { vm.exporterEnvois(choisis) }, modifier = Modifier.align(Alignment.CenterVertically), icon = AppIcons.telecharger, height = 36.dp, containerColor = surfaceCarte, enabled = !vm.occupe)
    // This button deletes nothing; it only sets the confirmation flag to true.
    BoutonDoux("Supprimer", { confirmerSuppression.value = true }, modifier = Modifier.align(Alignment.CenterVertically), icon = AppIcons.trash, contentColor = danger, containerColor = dangerSoft, height = 36.dp, enabled = !vm.occupe)
}
