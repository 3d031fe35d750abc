/*
 * Two composables build the tracking screen: SuiviScreenContent picks between a shipment detail
 * and the search view from vm.detailSuivi, and RechercheCarte lays out the search row and the
 * matching local shipments. Both paths end in vm.afficherSuivi, fed either by the caller's numero
 * or by a tapped row's noSuivi. The caller owns the input state and supplies trouves, q and
 * numero, so this code only reads them.
 */
package com.quaneza.expexpress.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quaneza.expexpress.AppViewModel
import com.quaneza.expexpress.data.EnvoiLocal

// Screen body: shows the detail of the tracked shipment if there is one, otherwise the search view.
@Composable
private fun ColumnScope.SuiviScreenContent(vm: AppViewModel) {
        // The early return skips Recherche, so exactly one of the two views is emitted; a null
        // detailSuivi leaves the let block unrun and the search shows.
        vm.detailSuivi?.let {
            DetailEnvoi(vm, it)
            return
        }
        Recherche(vm)
}

// Content of the search card: input field with its button, then the matching local shipments.
@Composable
private fun ColumnScope.RechercheCarte(
        compact: Boolean,
        trouves: List<EnvoiLocal>,
        q: String,
        numero: String?,
        vm: AppViewModel,
        saisie: MutableState<String>
) {
        // Spacing drops from 12 to 8 dp in compact mode, alongside the shorter placeholder.
        Row(
                horizontalArrangement = Arrangement.spacedBy(if (compact) 8.dp else 12.dp),
                verticalAlignment = Alignment.CenterVertically
        ) {
                BarreRecherche(
                        saisie.value,
                        // Input is capped at 60 characters.
                        { saisie.value = it.take(60) },
                        if (compact) "N\u00b0 de suivi ou destinataire"
                        else "N\u00b0 de suivi, destinataire, ville ou r\u00e9f\u00e9rence",
                        Modifier.weight(1f)
                )
                BoutonDegrade(
                        "Suivre",
                        {
                                // The button is already disabled when numero is null or vm.occupe
                                // is true; this check also lets numero smart-cast to non-null for
                                // the call.
                                if (numero != null) {
                                        vm.afficherSuivi(numero)
                                }
                        },
                        enabled = numero != null && !vm.occupe
                )
        }

        if (trouves.isNotEmpty()) {
                Column {
                        // Dividers go only between rows: with three results, i = 1 and i = 2 each
                        // add one, giving two.
                        trouves.forEachIndexed { i, e ->
                                if (i > 0) {
                                        HorizontalDivider(color = Line)
                                }
                                // Tapping a row opens that shipment's tracking directly, without
                                // touching the input field.
                                LigneEnvoiCompacte(e, true) { vm.afficherSuivi(e.noSuivi) }
                        }
                }
        } else if (q.length >= 2 && numero == null) {
                // Shown only when nothing matched, the query has at least two characters and
                // numero is null; a one-character query shows nothing.
                Text(
                        "Aucun envoi de l'historique ne correspond.",
                        color = TextMuted,
                        style = MaterialTheme.typography.bodyMedium
                )
        }
}
