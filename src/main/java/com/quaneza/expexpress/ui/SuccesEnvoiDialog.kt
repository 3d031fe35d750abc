/*
 * Dialogue affiché après la création d'un envoi (vm.succes) : numéros de suivi et de récépissé,
 * destinataire, référence, date de départ, lien de suivi, remarques de GEODIS et état de
 * validation. Il mène au suivi, à « Mes envois », à l'étiquette, à la validation et au message
 * au destinataire ; toute sortie remet vm.succes à null (le formulaire est déjà vidé).
 */
@file:OptIn(ExperimentalLayoutApi::class)

package com.quaneza.expexpress.ui

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import com.quaneza.expexpress.AppViewModel
import com.quaneza.expexpress.Ecran
import com.quaneza.expexpress.data.dateFr
import com.quaneza.expexpress.data.ecrireAuDestinataire
import com.quaneza.expexpress.geodis.RetourEnvoi

/** Réponse de GEODIS à la création d'un envoi, et ce qu'on peut en faire aussitôt. */
@Composable
fun SuccesEnvoiDialog(vm: AppViewModel, retour: RetourEnvoi) {
    // A null tracking number becomes an empty string, so the barcode and caption still get a
    // value, and the "Suivre" button below is disabled because the number is blank.
    val noSuivi = retour.noSuivi.orEmpty()
    // The local record is found by tracking number in vm.envois. When none matches, local is null:
    // the stamp reads "Enregistré", the status row reads "Envoi à valider", and the "Valider" and
    // "Prévenir" buttons are not shown.
    val local = vm.envois.firstOrNull { it.noSuivi == retour.noSuivi }
    val uriHandler = LocalUriHandler.current
    // The system dismiss request and the "Fermer" button share this lambda; setting vm.succes to
    // null is what makes the dialog go away.
    val fermer = { vm.succes = null }
    AlertDialog(
        onDismissRequest = fermer,
        icon = { PastilleIcone(AppIcons.cercleCoche, MaterialTheme.colorScheme.tertiary, 48.dp) },
        title = { Text("Envoi enregistré chez GEODIS") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // L'étiquette kraft du colis, avec son code-barres et le tampon de son état.
                Box {
                    EtiquetteKraft(Modifier.fillMaxWidth()) {
                        CodeBarres(noSuivi, Modifier.fillMaxWidth().height(40.dp))
                        Text(noSuivi, style = MaterialTheme.typography.labelMedium)
                    }
                    // The stamp says "Validé" only when a local record exists and its valide flag
                    // is true.
                    Tampon(if (local?.valide == true) "Validé" else "Enregistré", modifier = Modifier.align(Alignment.TopEnd))
                }
                // Making the rows selectable lets the user copy the tracking and receipt numbers.
                SelectionContainer {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Info("N° de suivi", noSuivi)
                        retour.noRecepisse?.let { Info("N° de récépissé", it) }
                        // Blank parts are filtered out before joining. Name "Dupont" with "69001"
                        // and "Lyon" gives "Dupont · 69001 Lyon", and a blank name gives just
                        // "69001 Lyon".
                        retour.destinataire?.let { d ->
                            Info("Destinataire", listOf(d.nom, "${d.codePostal} ${d.ville}".trim()).filter(String::isNotBlank).joinToString(" · "))
                        }
                        // A blank reference is hidden as well as a null one, while the receipt row
                        // above is hidden only when it is null.
                        retour.reference1?.takeIf(String::isNotBlank)?.let { Info("Référence", it) }
                        retour.dateDepartEnlevement?.let { Info("Départ", dateFr(it)) }
                    }
                }
                // The tracking link appears only for a non-null, non-blank URL and opens through
                // the platform URI handler.
                retour.urlSuiviDestinataire?.takeIf(String::isNotBlank)?.let { url ->
                    TextButton({ uriHandler.openUri(url) }) { Text("Page de suivi du destinataire") }
                }
                // This row uses the same test as the stamp, so the two always agree.
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    val valide = local?.valide == true
                    Icon(if (valide) AppIcons.badgeCoche else AppIcons.sablier, null, tint = if (valide) MaterialTheme.colorScheme.tertiary else MaterialTheme.colorScheme.secondary)
                    Text(if (valide) "Envoi validé" else "Envoi à valider")
                }
                // Null or blank messages from GEODIS are dropped, and each remaining one is shown
                // in the error colour with a warning sign in front.
                retour.erreurs.mapNotNull { it.message?.takeIf(String::isNotBlank) }.forEach {
                    Text("⚠ $it", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The dialog is cleared before tracking opens, so it does not stay on top of
                    // the tracking screen.
                    TextButton({ vm.succes = null; vm.afficherSuivi(noSuivi) }, enabled = noSuivi.isNotBlank()) { Text("Suivre") }
                    TextButton({ vm.succes = null; vm.ecran = Ecran.ENVOIS }) { Text("Mes envois") }
                    // Unlike the navigation buttons, printing keeps the dialog open. The second
                    // argument is the negation of the configured label type's estPdf flag, and the
                    // button is disabled while vm.occupe is true.
                    TextButton({ vm.imprimerEtiquettes(listOf(noSuivi), !vm.settings.typeEtiquette.estPdf) }, enabled = !vm.occupe) { Text("Étiquette") }
                    // Validation is offered only for a known local record that is not yet
                    // validated, and it runs on a one-element list.
                    if (local != null && !local.valide) {
                        TextButton({ vm.validerEnvois(listOf(noSuivi)) }, enabled = !vm.occupe) { Text("Valider") }
                    }
                    if (local != null && local.destinataire.email.isNotBlank()) {
                        // Only a non-null result from ecrireAuDestinataire is posted to
                        // vm.message.
                        TextButton({ uriHandler.ecrireAuDestinataire(local)?.let { vm.message = it } }) { Text("Prévenir le destinataire") }
                    }
                }
            }
        },
        confirmButton = { TextButton({ vm.succes = null; vm.ecran = Ecran.NOUVEL_ENVOI }) { Text("Nouvel envoi") } },
        dismissButton = { TextButton(fermer) { Text("Fermer") } },
    )
}

@Composable
private fun Info(libelle: String, valeur: String) {
    // The label has a fixed width of 130 dp, so the values of every row line up in one column.
    Row {
        Text(libelle, Modifier.width(130.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        Text(valeur, style = MaterialTheme.typography.titleSmall)
    }
}
