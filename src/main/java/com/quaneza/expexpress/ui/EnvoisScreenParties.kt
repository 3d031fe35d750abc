/*
 * Parts of the envois screen (EnvoisScreen.kt) called from there: the header of the
 * pending-shipments banner, the entries of a shipment row's actions menu, the card form of a
 * shipment row used in compact mode, and the dialog that reminds the user to finish pending
 * shipments.
 *
 * RappelValidationDialog counts the shipments it is given, reads the busy state from AppViewModel,
 * and starts validation through it.
 */
package com.quaneza.expexpress.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.quaneza.expexpress.AppViewModel
import com.quaneza.expexpress.Ecran
import com.quaneza.expexpress.data.EnvoiLocal
import com.quaneza.expexpress.data.dateIsoDepuisMillis
import com.quaneza.expexpress.data.estStatutAnomalie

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

// ── Menu d'actions d'une ligne d'envoi ─────────────────────────────────────────

/**
 * Entrées du menu d'actions d'une ligne d'envoi. Each item closes the menu through its
 * ligneEnvoiMenu… helper and then runs its action.
 */
@Composable
internal fun ColumnScope.contenuMenu(
    compact: Boolean,
    onSuivi: () -> Unit,
    envoi: EnvoiLocal,
    onModifier: () -> Unit,
    onRefaire: () -> Unit,
    onMail: () -> Unit,
    onEtiquette: () -> Unit,
    onPreuve: () -> Unit,
    onOublier: () -> Unit,
    menu: MutableState<Boolean>,
) {
                        // Sur petit écran, le suivi en direct est ajouté au menu.
                        if (compact) {
                            // Outside compact mode the row shows its own follow button, so this
                            // item is left out of the menu.
                            DropdownMenuItem(
                                text = { Text("Suivi en direct") },
                                onClick = { ligneEnvoiMenuSuivi(onSuivi, menu) },
                                leadingIcon = { Icon(Icons.Default.BarChart, null) },
                            )
                        }
                        // Editing is offered only while the shipment is not validated; the
                        // other actions are always listed.
                        if (!envoi.valide) {
                            DropdownMenuItem(
                                text = { Text("Modifier l'envoi") },
                                onClick = { ligneEnvoiMenuModifier(onModifier, menu) },
                                leadingIcon = { Icon(Icons.Default.Edit, null) },
                            )
                        }
                        DropdownMenuItem(
                            text = { Text("Refaire l'envoi") },
                            onClick = { ligneEnvoiMenuRefaire(onRefaire, menu) },
                            leadingIcon = { Icon(Icons.Default.Refresh, null) },
                        )
                        DropdownMenuItem(
                            text = { Text("Envoyer un mail") },
                            onClick = { ligneEnvoiMenuMail(onMail, menu) },
                            leadingIcon = { Icon(Icons.Default.Email, null) },
                        )
                        DropdownMenuItem(
                            text = { Text("Imprimer l'étiquette") },
                            onClick = { ligneEnvoiMenuEtiquette(onEtiquette, menu) },
                            leadingIcon = { Icon(Icons.Default.Print, null) },
                        )
                        DropdownMenuItem(
                            text = { Text("Preuve de livraison") },
                            onClick = { ligneEnvoiMenuPreuve(onPreuve, menu) },
                            leadingIcon = { Icon(Icons.Default.PictureAsPdf, null) },
                        )
                        DropdownMenuItem(
                            text = { Text("Ne plus afficher") },
                            onClick = { ligneEnvoiMenuOublier(onOublier, menu) },
                            leadingIcon = { Icon(Icons.Default.Delete, null) },
                        )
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

// ── Rappel de validation ────────────────────────────────────────────────────────

/*
 * Builds the reminder dialog for shipments still awaiting validation. Its visibility follows
 * vm.rappelValidation, so emptying that list is what closes it. The dialog counts the shipments
 * it is given, lists a few of them, reads the busy state from AppViewModel and starts validation
 * through it.
 */

// Reminder for shipments still waiting for validation; closing it clears the pending list.
@Composable
fun RappelValidationDialog(vm: AppViewModel) {
    // Captured at composition, so the confirm button still passes the full list even though
    // fermer() empties vm.rappelValidation right after.
    val envois = vm.rappelValidation
    // remember(vm) keeps one lambda across recompositions until the view model changes; the same
    // lambda serves dismiss-by-outside-tap, validation, "Plus tard" and the "Voir les envois"
    // button.
    val fermer: () -> Unit = remember(vm) { { vm.rappelValidation = emptyList() } }
    // Confirming passes the tracking numbers of every shipment given, and then calls fermer. The
    // confirm button is disabled while vm.occupe is true. "Voir les envois" clears the list before
    // switching to Ecran.ENVOIS.
    AlertDialog(
        onDismissRequest = fermer,
        confirmButton = {
            Button(
                onClick = { vm.validerEnvois(envois.map { it.noSuivi }); fermer() },
                enabled = !vm.occupe,
            ) {
                Icon(AppIcons.cercleCoche, null, Modifier.padding(end = 6.dp))
                Text("Terminer les envois")
            }
        },
        dismissButton = { rappelValidationButtons(vm, fermer) },
        icon = { Icon(AppIcons.imprimantePrete, null, tint = primary) },
        title = {
            // Title uses plural wording only when more than one shipment is pending.
            rappelValidationCount(envois)
        },
        text = { rappelValidationDetails(envois) },
        shape = MaterialTheme.shapes.extraLarge
    )
}

/*
 * Builds the parts of a reminder dialog about envois that still need validation: a count label, a
 * short list of those envois with a note for any that are left out, and two action buttons. The
 * dialog host supplies the envoi list and the close callback, and the buttons use the view model
 * to change screens.
 */

// Buttons of the rappel validation dialog: the first one closes it and opens the envois screen.
@Composable
private fun rappelValidationButtons(vm: AppViewModel, fermer: () -> Unit) {
    Row {
        // The dialog is closed first, and then the shared view model switches the current screen
        // to the envois list.
        TextButton(onClick = {
            fermer()
            vm.ecran = Ecran.ENVOIS
        }) {
            Text("Voir les envois")
        }
        TextButton(onClick = fermer) {
            Text("Plus tard")
        }
    }
}

@Composable
private fun rappelValidationCount(envois: List<EnvoiLocal>) {
    val n = envois.size
    // Only counts above one get the plural wording, so a list of 3 shows "3 envois à valider".
    val label = if (n > 1) "$n envois à valider" else "1 envoi à valider"
    Text(label)
}

@Composable
private fun rappelValidationDetails(envois: List<EnvoiLocal>) {
    val nbMaxAffiches = 6
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Validez-les avant le passage du chauffeur : vous obtiendrez un seul bordereau à lui remettre.")
        // No more than six envois are listed, and each line is cut to a single line with an
        // ellipsis.
        envois.take(nbMaxAffiches).forEach { e ->
            Text(
                "• ${e.destinataire.nom} – ${e.destinataire.ville} (${e.nbColis} colis)",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // With 9 envois, six lines are shown and then "… et 3 autre(s)".
        if (envois.size > nbMaxAffiches) {
            Text(
                "… et ${envois.size - nbMaxAffiches} autre(s)",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

// ── Ligne d'envoi en carte (mode compact) ───────────────────────────────────────

/*
 * Forme « carte » d'une ligne d'envoi ; EnvoisScreenColumn
 * l'emploie en mode compact, LigneEnvoi (EnvoisScreen.kt) ailleurs. Its only state is the open or
 * closed flag of its own overflow menu. Its bottom status line shows exactly one case, tested in
 * order.
 */
/**
 * Renders one shipment as a card. With tableau set, the row is selectable, with a checkbox and
 * date pills on the right; otherwise it shows a weight chip instead. The caller owns selection:
 * selectionne only colours the card and ticks the box, and onSelect hands back the shipment so the
 * caller can change it.
 */
@Composable
internal fun LigneEnvoiCarte(
    envoi: EnvoiLocal,
    tableau: Boolean,
    poste: String,
    selectionne: Boolean,
    onSelect: (EnvoiLocal) -> Unit,
    onSuivi: () -> Unit,
    onEtiquette: () -> Unit,
    onPreuve: () -> Unit,
    onOublier: () -> Unit,
    onRefaire: () -> Unit,
    onModifier: () -> Unit,
    onMail: () -> Unit,
) {
    // Sur petit écran, le suivi en direct est proposé dans le menu de l'envoi.
    val compact = LocalCompact.current

    // Selection shows only through this container colour, and through the checkbox in table mode.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (selectionne) {
                MaterialTheme.colorScheme.secondaryContainer
            } else {
                MaterialTheme.colorScheme.surface
            },
        ),
    ) {
        Column(modifier = Modifier.padding(start = 6.dp, top = 4.dp, bottom = 4.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (tableau) {
                    // The new checked value is discarded and onSelect always gets the shipment.
                    // The box stays as it was unless the caller updates selectionne.
                    Checkbox(checked = selectionne, onCheckedChange = { onSelect(envoi) })
                }
                // In table mode the text column takes the remaining width through weight, so the
                // fixed 84dp pill column stays at the right edge.
                Column(modifier = if (tableau) Modifier.weight(1f) else Modifier.fillMaxWidth()) {
                    Text(
                        envoi.noSuivi,
                        fontFamily = FontFamily.Monospace,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        "${envoi.codeProduit}  ${envoi.destinataire.codePostal}  ${envoi.destinataire.ville}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // The date of the last known status is shown only when there is one; a
                    // missing value adds no empty line.
                    envoi.statutLe?.let {
                        Text(
                            "Statut du : $it",
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
                if (tableau) {
                    // Sur le tableau, la date de création va dans une pastille à droite.
                    val dateCreation = dateIsoDepuisMillis(envoi.creeLe)
                    if (dateCreation.isNotBlank()) {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(3.dp),
                            horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally,
                            modifier = Modifier.padding(end = 6.dp).width(84.dp),
                        ) {
                            if (dateCreation.isNotBlank()) {
                                Pastille(
                                    texte = dateCreation,
                                    fond = MaterialTheme.colorScheme.primaryContainer,
                                    couleur = MaterialTheme.colorScheme.onPrimaryContainer,
                                )
                            }
                        }
                    }
                } else {
                    // Outside table mode the weight, in kilograms, is shown in a chip whose click does
                    // nothing.
                    AssistChip(
                        onClick = {},
                        label = { Text("Poids : ${envoi.poids} kg", style = MaterialTheme.typography.labelSmall) },
                    )
                }
                // Each row remembers its own menu flag, so opening one row's menu leaves the
                // others closed. Every item below calls its callback first and then closes the
                // menu.
                var menu by remember { mutableStateOf(false) }
                Box() {
                    IconButton(onClick = { menu = true }) { Icon(Icons.Default.MoreVert, "Options") }
                    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                        // Sur petit écran, le suivi en direct est ajouté au menu.
                        if (compact) {
                            // Outside compact mode the row shows its own follow button, so this
                            // item is left out of the menu.
                            DropdownMenuItem(
                                text = { Text("Suivi en direct") },
                                onClick = { onSuivi(); menu = false },
                                leadingIcon = { Icon(Icons.Default.BarChart, null) },
                            )
                        }
                        // Editing is offered only while the shipment is not validated; the
                        // other actions are always listed.
                        if (!envoi.valide) {
                            DropdownMenuItem(
                                text = { Text("Modifier l'envoi") },
                                onClick = { onModifier(); menu = false },
                                leadingIcon = { Icon(Icons.Default.Edit, null) },
                            )
                        }
                        DropdownMenuItem(
                            text = { Text("Refaire l'envoi") },
                            onClick = { onRefaire(); menu = false },
                            leadingIcon = { Icon(Icons.Default.Refresh, null) },
                        )
                        DropdownMenuItem(
                            text = { Text("Envoyer un mail") },
                            onClick = { onMail(); menu = false },
                            leadingIcon = { Icon(Icons.Default.Email, null) },
                        )
                        DropdownMenuItem(
                            text = { Text("Imprimer l'étiquette") },
                            onClick = { onEtiquette(); menu = false },
                            leadingIcon = { Icon(Icons.Default.Print, null) },
                        )
                        DropdownMenuItem(
                            text = { Text("Preuve de livraison") },
                            onClick = { onPreuve(); menu = false },
                            leadingIcon = { Icon(Icons.Default.PictureAsPdf, null) },
                        )
                        DropdownMenuItem(
                            text = { Text("Ne plus afficher") },
                            onClick = { onOublier(); menu = false },
                            leadingIcon = { Icon(Icons.Default.Delete, null) },
                        )
                    }
                }
            }
            // Ligne d'état en bas : anomalie, validé, ou date de création.
            Row(modifier = Modifier.padding(top = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                // Order matters here. An anomaly wins even when valide is true. A validated
                // shipment never shows the creation date.
                when {
                    estStatutAnomalie(envoi.dernierStatut) -> Badge(
                        "Anomalie : ${envoi.dernierStatut}",
                        MaterialTheme.colorScheme.errorContainer,
                        MaterialTheme.colorScheme.onErrorContainer,
                    )
                    envoi.valide -> {
                        Badge(
                            "Validé",
                            MaterialTheme.colorScheme.primaryContainer,
                            MaterialTheme.colorScheme.onPrimaryContainer,
                        )
                    }
                    else -> {
                        // The creation date is shown only for shipments that are neither in error
                        // nor validated, and only when it is set.
                        if (envoi.creeLe > 0) {
                            Text(
                                "Créé le ${dateIsoDepuisMillis(envoi.creeLe)}",
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                modifier = Modifier.padding(start = 6.dp),
                            )
                        }
                    }
                }
            }
        }
    }
}
