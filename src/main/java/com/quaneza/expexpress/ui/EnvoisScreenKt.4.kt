/*
 * Draws the card for one local shipment and the dialog that reminds the user to finish pending
 * shipments. LigneEnvoi takes an EnvoiLocal, a layout flag and the current station name, and
 * passes every user action back through callbacks. Its only state is the open or closed flag of
 * its own overflow menu. Its bottom status line shows exactly one case: error, then validated,
 * then printer readiness, tested in that order. RappelValidationDialog counts the shipments it is
 * given, reads progress and busy state from AppViewModel, and starts validation through it.
 */
package com.quaneza.expexpress.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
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
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.quaneza.expexpress.AppViewModel
import com.quaneza.expexpress.data.EnvoiLocal

/**
 * Renders one shipment as a card. With tableau set, the row is selectable, with a checkbox and
 * date pills on the right; otherwise it shows a weight chip instead. The caller owns selection:
 * selectionne only colours the card and ticks the box, and onSelect hands back the shipment so the
 * caller can change it.
 */
@Composable
private fun LigneEnvoi(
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
    val compact = LocalConfiguration.current.screenWidthDp < 720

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
                        "${envoi.prodCode}  ${envoi.cpDest}  ${envoi.villeDest}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // The operation validation time is shown only when that field is non-blank;
                    // blank values add no empty line.
                    if (envoi.dateValidationOperation.isNotBlank()) {
                        Text(
                            "Validé à : ${envoi.dateValidationOperation}",
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
                if (tableau) {
                    // Sur le tableau, la date/heure va dans 2 pastilles à droite :
                    //  - 1ère ligne = date de validation sur site, sinon date de création ;
                    //  - 2e ligne   = heure de début si elle est renseignée.
                    val dateMail = envoi.dateValidationSurSite.ifBlank { envoi.dateCreation }
                    // The pill column is emitted only if at least one pill will show. Example: a
                    // blank on-site validation date, a non-blank creation date and a blank start
                    // time give a single primary pill holding the creation date.
                    if (dateMail.isNotBlank() || envoi.heureDebut.isNotBlank()) {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(3.dp),
                            horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally,
                            modifier = Modifier.padding(end = 6.dp).width(84.dp),
                        ) {
                            if (dateMail.isNotBlank()) {
                                Pastille(
                                    texte = dateMail,
                                    fond = MaterialTheme.colorScheme.primaryContainer,
                                    couleur = MaterialTheme.colorScheme.onPrimaryContainer,
                                )
                            }
                            if (envoi.heureDebut.isNotBlank()) {
                                Pastille(
                                    texte = envoi.heureDebut,
                                    fond = MaterialTheme.colorScheme.tertiaryContainer,
                                    couleur = MaterialTheme.colorScheme.onTertiaryContainer,
                                )
                            }
                        }
                    }
                } else {
                    // Outside table mode the weight, in grams, is shown in a chip whose click does
                    // nothing.
                    AssistChip(
                        onClick = {},
                        label = { Text("Poids : ${envoi.poids} g", style = MaterialTheme.typography.labelSmall) },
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
                            // At a screen width of 720dp or more, this item is left out of the
                            // menu.
                            DropdownMenuItem(
                                text = { Text("Suivi en direct") },
                                onClick = { onSuivi(); menu = false },
                                leadingIcon = { Icon(Icons.Default.BarChart, null) },
                            )
                        }
                        // Weight editing is offered only while the shipment is not validated; the
                        // other actions are always listed.
                        if (!envoi.valide) {
                            DropdownMenuItem(
                                text = { Text("Modifier le poids") },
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
                            text = { Text("Imprimer la preuve de dépôt") },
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
            // Ligne d'état en bas : préparé pour la bonne imprimante, validé, ou erreur.
            Row(modifier = Modifier.padding(top = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                // Order matters here. A non-null erreur wins even when valide is true. A validated
                // shipment never shows the printer hint or the creation date.
                when {
                    envoi.erreur != null -> Badge(
                        "Erreur : ${envoi.erreur}",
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
                        // The printer name is looked up from the tracking number and may be null.
                        val aimp = imprimanteDePrefixe(envoi.noSuivi)
                        // CAMILLE matches only caisse1 and NOEMIE matches only caisse2. Any other
                        // printer name, or null, counts as a mismatch.
                        val bonnePoste = when (aimp) {
                            "CAMILLE" -> poste == "caisse1"
                            "NOEMIE" -> poste == "caisse2"
                            else -> false
                        }
                        // With a null printer neither badge is drawn, so only the creation date
                        // may appear on this line.
                        if (aimp != null && bonnePoste) {
                            Badge(
                                "Étiquette préparée : imprimante $aimp",
                                MaterialTheme.colorScheme.secondaryContainer,
                                MaterialTheme.colorScheme.onSecondaryContainer,
                            )
                        } else if (aimp != null) {
                            // The name given for the current station comes from poste alone:
                            // caisse1 gives Camille, and any other value gives Noemie. Example:
                            // aimp NOEMIE on caisse1 yields "À pointer sur la NOEMIE, pas sur
                            // Camille".
                            val autreMes = if (poste == "caisse1") "Camille" else "Noemie"
                            Badge(
                                "À pointer sur la $aimp, pas sur $autreMes",
                                MaterialTheme.colorScheme.surfaceVariant,
                                MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        // The creation date is shown only for shipments that are neither in error
                        // nor validated, and only when it is non-blank.
                        if (envoi.dateCreation.isNotBlank()) {
                            Text(
                                "Créé le ${envoi.dateCreation}",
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

/**
 * Reminder dialog for a batch of shipments. fermer runs on outside dismiss, on "Plus tard", and
 * straight after validation is started.
 */
@Composable
private fun RappelValidationDialog(vm: AppViewModel, envois: List<EnvoiLocal>, fermer: () -> Unit) {
    // Counts come from the list passed in, so they do not change while the dialog is open unless
    // the caller passes a new list.
    val nonValides = envois.filter { !it.valide }
    // The two filters never overlap: unvalidated shipments count as pending, and validated ones
    // still flagged brouillon count as drafts. Example: 5 shipments with 2 unvalidated, 1
    // validated draft and 2 validated non-drafts show 5, 2 and 1; the last two appear only in the
    // total.
    val brouillons = envois.filter { it.valide && it.brouillon }

    // Confirming passes the tracking numbers of every shipment given, not only the pending ones,
    // and then calls fermer. The confirm button is disabled while vm.occupe is true.
    AlertDialog(
        onDismissRequest = fermer,
        title = { Text("Rappel de validation") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("${envois.size} envoi(s) :")
                Text("— ${nonValides.size} en attente de validation")
                Text("— ${brouillons.size} brouillon(s) (compte créé, export à finir)")
                Text("Un compte déjà créé n'est pas recréé : seul l'export CRM est relancé.")
                // The progress block is drawn only while the view model exposes a non-null
                // progression.
                vm.progression?.let { p ->
                    Column() {
                        // The bar is filled from the progression's fraction.
                        LinearProgressIndicator(p.fraction, modifier = Modifier.fillMaxWidth())
                        // The progress line shows the current item, the total and the step label
                        // as the view model reports them.
                        Text("Envoi ${p.courant} sur ${p.total} — ${p.etape}",
                            style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        },
        confirmButton = {
            Button(
                onClick = { vm.validerEnvois(envois.map { it.noSuivi }); fermer() },
                enabled = !vm.occupe,
            ) { Text("Terminer les envois") }
        },
        dismissButton = { OutlinedButton(onClick = fermer) { Text("Plus tard") } },
    )
}
