/*
 * Renders the body of the shipments screen inside a column: a warning surface, an empty-list
 * message, then the shipments grouped by departure date. Selection arrives two ways: as a
 * read-only set used for display, and as the raw MutableState. Each date header and each row gets
 * a remembered lambda that passes both to selectionnerJour or selectionnerEnvoi, which write the
 * new set back. Row actions forward the row's tracking number, or the whole shipment, to
 * AppViewModel methods.
 */
package com.quaneza.expexpress.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.quaneza.expexpress.AppViewModel
import com.quaneza.expexpress.data.EnvoiLocal
import com.quaneza.expexpress.data.ecrireAuDestinataire

// Contenu de l'écran des envois : bandeau des envois à valider, message de liste vide,
// puis les envois groupés par date de départ, chaque groupe avec son en-tête et ses lignes.
@Composable
private fun ColumnScope.EnvoisScreenColumn(
    vm: AppViewModel,
    selection: Set<String>,
    liste: List<EnvoiLocal>,
    compact: Boolean,
    selectionner: (Boolean) -> Unit,
    selectionBruteState: MutableState<Set<String>>,
    uriHandler: UriHandler,
    tableau: Boolean,
) {
    // Bandeau des envois à valider, masqué pendant une sélection.
    if (vm.envoisAValider.isNotEmpty() && selection.isEmpty()) {
        Surface(
            modifier = Modifier.padding(12.dp),
            shape = MaterialTheme.shapes.large,
            color = Etat.attentionFond,
        ) {
            EnvoisScreenBandeau(compact, selectionner, vm)
        }
    }

    if (liste.isEmpty()) {
        // When the list is empty this text is shown, and the grouping below produces no groups, so
        // nothing else follows it.
        Text("Aucun envoi ne correspond.", modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 22.dp), color = textMuted, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
    }

    // Liste plate : un séparateur épais entre chaque groupe de date de départ.
    val groupes = liste.groupBy { it.dateDepart }
    // Groups are ordered by descending dateDepart key. Inside a group, rows keep their order from
    // liste, because groupBy preserves encounter order. The index only serves to skip the spacer
    // before the first group.
    groupes.entries.sortedByDescending { it.key }.forEachIndexed { index, (date, envois) ->
        if (index > 0) {
            Spacer(Modifier.fillMaxWidth().height(14.dp).background(canvas))
        }
        // Groups from groupBy are never empty, so the header is checked only when every row in the
        // group is selected. For example, with 2 of 3 rows selected it is false.
        val toutSelectionne = envois.all { it.noSuivi in selection }
        // The lambda is keyed on selection, so it is rebuilt each time the set changes and always
        // works from the current snapshot.
        val onSelectionner = remember(selection, envois) { { bool: Boolean -> selectionnerJour(selection, envois, selectionBruteState, bool) } }
        EnTeteJour(date, envois, toutSelectionne, onSelectionner)
        HorizontalDivider(color = line)
        // The creator name is passed only when shared shipments are enabled and creePar is not
        // blank; otherwise the row gets null.
        envois.forEach { envoi ->
            val createur = envoi.creePar.takeIf { vm.settings.envoisPartages && it.isNotBlank() }
            val selectionne = envoi.noSuivi in selection
            val onSelectionnerEnvoi = remember(selection, envoi) { { bool: Boolean -> selectionnerEnvoi(selection, envoi, selectionBruteState, bool) } }
            // Keyed on vm and envoi, these action lambdas keep the same instance across
            // recompositions as long as the row's shipment is unchanged.
            val onAfficher = remember(vm, envoi) { { vm.afficherSuivi(envoi.noSuivi) } }
            val onImprimer = remember(vm, envoi) { { vm.imprimerEtiquettes(listOf(envoi.noSuivi), false) } }
            val onPreuve = remember(vm, envoi, uriHandler) { { vm.afficherPreuveLivraison(envoi.noSuivi, uriHandler::openUri) } }
            val onOublier = remember(vm, envoi) { { vm.oublierEnvoi(envoi.noSuivi) } }
            val onRefaire = remember(vm, envoi) { { vm.refaireEnvoi(envoi) } }
            val onModifier = remember(vm, envoi) { { vm.modifierEnvoi(envoi) } }
            // A non-null result of ecrireAuDestinataire goes to vm.setMessage. The trailing Unit
            // makes the lambda return Unit whatever let returns.
            val onMessage = remember(uriHandler, envoi, vm) { { ecrireAuDestinataire(uriHandler, envoi)?.let(vm::setMessage); Unit } }
            LigneEnvoi(
                envoi = envoi,
                tableau = tableau,
                createurPartage = createur,
                selectionne = selectionne,
                onSelectionnerChange = onSelectionnerEnvoi,
                onAfficher = onAfficher,
                onImprimer = onImprimer,
                onPreuve = onPreuve,
                onOublier = onOublier,
                onRefaire = onRefaire,
                onModifier = onModifier,
                onMessage = onMessage,
            )
            // A divider follows every row, including the last row of a group, before the next
            // group's spacer.
            HorizontalDivider(color = line)
        }
    }
}
