/*
 * Builds pieces of the shipments screen in Compose: an empty-state body, an error banner driven by
 * the view model, and a flow row of filter and period chips. Selection and search live in
 * MutableState holders owned by the caller, and chip clicks write straight into them, so the
 * caller recomposes with the new choice. The banner shows only while the view model holds a
 * history error.
 */
package com.quaneza.expexpress.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quaneza.expexpress.AppViewModel
import com.quaneza.expexpress.data.EnvoiLocal

/**
 * Draws the caller's header above the empty state; when present, the action lambda renders
 * contenuVide with the same view model.
 */
@Composable
private fun contenuEcran(
    enTete: @Composable () -> Unit,
    compact: Boolean,
    vm: AppViewModel,
    colonne: ColumnScope,
) {
    enTete()
    // En mode compact, l'état vide ne propose pas d'action.
    EtatVide(
        icone = AppIcons.camion,
        titre = "Le camion est vide",
        texte = "Les envois que vous créez apparaissent ici. Vous pourrez les valider en lot et réimprimer leurs étiquettes.",
        action = if (compact) null else ({ contenuVide(vm) }),
    )
}

/** Bandeau affiché tant que le chargement de l'historique est en erreur. */
@Composable
private fun bandeauErreur(vm: AppViewModel) {
    // With let, nothing is drawn while erreurHistorique is null; otherwise the message is the
    // error string itself.
    vm.erreurHistorique?.let { erreur ->
        Surface(shape = MaterialTheme.shapes.large, color = Etat.attentionFond) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(AppIcons.horsLigne, contentDescription = null, tint = Etat.attention)
                // Weight 1f gives the message the leftover width, keeping the OK button pinned to
                // the right edge.
                Text(
                    text = erreur,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Dismissal is handed to the view model through a function reference rather than
                // changed locally.
                TextButton(onClick = vm::effacerErreurHistorique) { Text("OK") }
            }
        }
    }
}

/**
 * Assigning value replaces the whole search text, and composables reading this state recompose.
 */
private fun saisirRecherche(recherche: MutableState<String>, texte: String) {
    recherche.value = texte
}

/** Pastilles de filtre (avec leur nombre d'envois), séparateur, puis pastilles de période. */
@Composable
private fun FlowRowScope.filtresEtPeriodes(
    dansPeriode: List<EnvoiLocal>,
    surveilles: Set<EnvoiLocal>,
    filtre: MutableState<Filtre>,
    periode: MutableState<Periode>,
) {
    // Every count uses the same period-limited list, so with 5 shipments in the period of which 2
    // pass garde, the chip reads "libelle (2)" whatever filter is active.
    Filtre.entries.forEach { f ->
        val nb = dansPeriode.count { f.garde(it, surveilles) }
        // « À surveiller » reste masqué s'il est vide, sauf s'il est sélectionné.
        if (f == Filtre.A_SURVEILLER && nb == 0 && filtre.value != f) return@forEach
        FiltrePastille(
            "${f.libelle} ($nb)",
            filtre.value == f,
            { filtre.value = f },
            f.teinte,
            f != Filtre.TOUS,
        )
    }
    // A 1 by 22 dp bar in the line colour, vertically centred, separates filters from periods.
    Box(
        Modifier
            .align(Alignment.CenterVertically)
            .padding(horizontal = 4.dp)
            .size(1.dp, 22.dp)
            .background(line)
    )
    // Period chips show no count and always use the ink tint.
    Periode.entries.forEach { p ->
        FiltrePastille(
            p.libelle,
            periode.value == p,
            { periode.value = p },
            ink,
            false,
        )
    }
}
