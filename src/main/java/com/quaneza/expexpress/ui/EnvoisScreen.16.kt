/*
 * Builds the quick-actions card for today's envois and the helpers behind an envoi row's menu
 * items. ActionsRapidesContenu works on tracking numbers (noSuivi): it hands them to the view
 * model for validation or printing, or to a selection callback. Each menu helper sets the shared
 * menu state to false before it calls its action.
 */
package com.quaneza.expexpress.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.quaneza.expexpress.AppViewModel
import com.quaneza.expexpress.data.EnvoiLocal

// Content of the quick-actions card: validate, select or print today's envois.
@Composable
private fun ColumnScope.ActionsRapidesContenu(
    duJour: List<EnvoiLocal>,
    aValider: List<EnvoiLocal>,
    vm: AppViewModel,
    selectionner: (Collection<String>) -> Unit
) {
    // With no envois today, only this notice is shown, and the return skips all three buttons.
    if (duJour.isEmpty()) {
        Text("Aucun envoi aujourd'hui.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        return
    }
    // Only pending envois are validated, and the label counts them; for example, 3 pending gives
    // "Valider les 3 envoi(s) du jour". The button is disabled when none are pending or the view
    // model is occupe.
    BoutonDegrade(
        if (aValider.isEmpty()) "Tout est validé" else "Valider les ${aValider.size} envoi(s) du jour",
        { vm.validerEnvois(aValider.map { it.noSuivi }) },
        Modifier.fillMaxWidth(),
        AppIcons.cercleCoche,
        enabled = aValider.isNotEmpty() && !vm.occupe
    )
    // Selects every envoi of the day, validated or not. Unlike the other two buttons, this one
    // ignores vm.occupe.
    BoutonDoux("Sélectionner les envois du jour", { selectionner(duJour.map { it.noSuivi }) }, Modifier.fillMaxWidth())
    // Prints labels for all of today's envois, not only the pending ones.
    BoutonDoux("Imprimer les étiquettes du jour", { vm.imprimerEtiquettes(duJour.map { it.noSuivi }, true) }, Modifier.fillMaxWidth(), AppIcons.printer, enabled = !vm.occupe)
}

// Each item of an envoi row's menu closes the menu before running its action.
private fun ligneEnvoiMenuSuivi(onSuivi: () -> Unit, menu: MutableState<Boolean>) {
    // The menu is closed before the action runs, so it stays closed even if onSuivi throws.
    menu.value = false
    onSuivi()
}

private fun ligneEnvoiMenuModifier(onModifier: () -> Unit, menu: MutableState<Boolean>) {
    menu.value = false
    onModifier()
}

private fun ligneEnvoiMenuRefaire(onRefaire: () -> Unit, menu: MutableState<Boolean>) {
    menu.value = false
    onRefaire()
}

private fun ligneEnvoiMenuMail(onMail: () -> Unit, menu: MutableState<Boolean>) {
    menu.value = false
    onMail()
}

private fun ligneEnvoiMenuEtiquette(onEtiquette: () -> Unit, menu: MutableState<Boolean>) {
    menu.value = false
    onEtiquette()
}

private fun ligneEnvoiMenuPreuve(onPreuve: () -> Unit, menu: MutableState<Boolean>) {
    menu.value = false
    onPreuve()
}

private fun ligneEnvoiMenuOublier(onOublier: () -> Unit, menu: MutableState<Boolean>) {
    menu.value = false
    onOublier()
}
