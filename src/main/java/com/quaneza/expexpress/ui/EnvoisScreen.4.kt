/*
 * Draws the header row above one day's shipments. The checkbox reports a whole-day selection
 * change through the caller's callback. The title takes a highlight tint when the date matches
 * dateIso(). A summary line shows totals, and a badge counts shipments that are not yet validated.
 * The compact flag shrinks the spacing between children.
 */
package com.quaneza.expexpress.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quaneza.expexpress.data.EnvoiLocal
import com.quaneza.expexpress.data.dateIso
import kotlin.math.roundToLong

private val ESPACE_COLONNES = 12.dp

/** En-tete visuel d'un jour : gros titre + compteurs, et case de selection de toute la journee. */
@Composable
private fun EnTeteJour(
    date: String,
    envois: List<EnvoiLocal>,
    toutSelectionne: Boolean,
    onSelectionner: (Boolean) -> Unit,
) {
    val compact = LocalCompact.current
    val aValider = envois.count { !it.valide }
    // Missing weights count as zero, so a day with no known weight sums to 0.0 and the weight item
    // is dropped from the summary.
    val poids = envois.sumOf { it.poids ?: 0.0 }
    // The highlight applies only on an exact string match, so both dates must use the same format.
    val aujourdhui = date == dateIso()
    val teinte = if (aujourdhui) Logistique.signal else primaryDeep
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(primarySoft)
            .lisere(teinte)
            .padding(horizontal = 8.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(if (compact) 4.dp else ESPACE_COLONNES),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked = toutSelectionne, onCheckedChange = onSelectionner)
        Column(
            modifier = Modifier.weight(1f),
        ) {
            Text(
                text = libelleJour(date),
                style = MaterialTheme.typography.titleLarge,
                color = teinte,
            )
            Text(
                text = listOfNotNull(
                    "${envois.size} envoi(s)",
                    "${envois.sumOf { it.nbColis }} colis",
                    if (poids > 0) "${((poids * 10).roundToLong() / 10.0).toString().removeSuffix(".0")} kg" else null,
                ).joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The badge appears only when at least one shipment is unvalidated.
        if (aValider > 0) PastilleStatut("$aValider à valider", Etat.attention, Etat.attentionFond)
    }
}
