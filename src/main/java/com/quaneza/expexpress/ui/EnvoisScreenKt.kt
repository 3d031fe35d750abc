/*
 * Parts of the envois screen (EnvoisScreen.kt) called from there: the action row for the current
 * selection, the header of the pending-shipments banner, and the helpers that write a new
 * selection.
 *
 * Builds the action row for the current selection of envoi tracking numbers; every button hands
 * the selection to AppViewModel, and the buttons are disabled while vm.occupe is true.
 */
package com.quaneza.expexpress.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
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
import com.quaneza.expexpress.data.EnvoiLocal

// Action row of the envois screen: the selection summary, the icon button and the buttons
// that validate, print, export and delete the selected envois.
@Composable
internal fun FlowRowScope.envoisActions(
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
    BoutonDegrade("Valider", { vm.validerEnvois(sel) }, modifier = Modifier.align(Alignment.CenterVertically), icone = AppIcons.cercleCoche, hauteur = 36.dp, enabled = !vm.occupe)
    // Both label buttons call the same method, and only the boolean differs: false here, true for
    // Imprimer.
    BoutonDoux("Voir les étiquettes", { vm.imprimerEtiquettes(sel, false) }, modifier = Modifier.align(Alignment.CenterVertically), icone = AppIcons.file, hauteur = 36.dp, fond = surfaceCarte, enabled = !vm.occupe)
    BoutonDoux("Imprimer", { vm.imprimerEtiquettes(sel, true) }, modifier = Modifier.align(Alignment.CenterVertically), icone = AppIcons.printer, hauteur = 36.dp, fond = surfaceCarte, enabled = !vm.occupe)
    // Export receives the matched envoi objects rather than the id list.
    BoutonDoux("Exporter", { vm.exporterEnvois(choisis) }, modifier = Modifier.align(Alignment.CenterVertically), icone = AppIcons.telecharger, hauteur = 36.dp, fond = surfaceCarte, enabled = !vm.occupe)
    // This button deletes nothing; it only sets the confirmation flag to true.
    BoutonDoux("Supprimer", { confirmerSuppression.value = true }, modifier = Modifier.align(Alignment.CenterVertically), icone = AppIcons.trash, couleur = danger, fond = dangerSoft, hauteur = 36.dp, enabled = !vm.occupe)
}

/*
 * Builds the header of the pending-shipments screen: a parcel pile sized from the view model's
 * pending list, a message with its count, and a select-all control placed inline on wide screens
 * or below the row on compact ones.
 */
@Composable
internal fun EnvoisEnTete(compact: Boolean, selectionner: (Collection<String>) -> Unit, vm: AppViewModel) {
    // Holding the control in a lambda lets one definition be emitted in either position.
    val toutSelectionner: @Composable () -> Unit = { ValiderEnvoisButton(selectionner, vm) }
    Column(modifier = Modifier.fillMaxWidth().padding(if (compact) 12.dp else 16.dp)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Compact mode caps the pile at 64 dp instead of 120 dp and passes 4 instead of 8.
            PileColis(vm.envoisAValider.size, 0, Modifier.widthIn(max = if (compact) 64.dp else 120.dp), if (compact) 4 else 8)
            // Weight 1 gives the text all leftover row width, so the pile and control keep their
            // own sizes.
            Text("${vm.envoisAValider.size} envoi(s) attendent sur le quai. Validez-les ensemble pour obtenir un seul bordereau.", modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onTertiaryContainer)
            // Shown inline only when not compact, so the control appears exactly once in either
            // layout.
            if (!compact) toutSelectionner()
        }
        // On narrow screens the select-all control moves below the row, aligned to the end.
        if (compact) Box(modifier = Modifier.align(Alignment.End)) { toutSelectionner() }
    }
}

/*
 * Writes a new set of selected noSuivi values into a Compose state, adding or removing either a
 * whole list of envois or a single one.
 */
internal fun toggleAllEnvois(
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

internal fun toggleEnvoi(
    selection: Set<String>,
    envoi: EnvoiLocal,
    selectionBrute: MutableState<Set<String>>,
    it: Boolean
) {
    selectionBrute.value =
        if (it) selection + envoi.noSuivi else selection - envoi.noSuivi
}
