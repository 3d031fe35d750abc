/*
 * Draws one tappable row of a shipment list: an avatar and one-line name from the recipient, a
 * detail line built only from the fields that are present, then the status badge with its date. A
 * compact flag read from the composition shrinks the avatar and moves the badge under the details
 * instead of to the right.
 */
package com.quaneza.expexpress.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.quaneza.expexpress.geodis.EnvoiSimple

// One result line of the tracking list, with its avatar, destination text,
// reference details and status badge.
@Composable
private fun LigneResultat(e: EnvoiSimple, onClick: () -> Unit) {
    val compact = LocalCompact.current
    // A null recipient name becomes an empty string, so the avatar and title always get a value.
    val nomDest = e.nomDest.orEmpty()
    Row(
        modifier = Modifier.fillMaxWidth().clip(MaterialTheme.shapes.small).clickable { onClick() }.padding(horizontal = 4.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Avatar(nomDest, if (compact) 36.dp else 40.dp)
        // Weight 1 gives the text column all the width left over, so the right-hand badge column
        // keeps its natural size.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(if (compact) 2.dp else 0.dp)) {
            Text(nomDest, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Nulls are dropped; postal code and city are joined and trimmed, and left out if both
            // are blank. Example: postal code null, city "Lyon", tracking "X1", the rest null
            // gives "Lyon  ·  X1".
            val ligne = listOfNotNull(
                "${e.codePostalDest.orEmpty()} ${e.villeDest.orEmpty()}".trim().takeIf { it.isNotBlank() },
                e.noSuivi,
                e.dateDepartFrs?.let { "départ $it" },
                e.reference1?.let { "réf. $it" },
            ).joinToString("  ·  ")
            Text(
                ligne,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
            if (compact) {
                // Statut + date accolés sous la ligne de détails.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    StatutZoom(e.libelleEtat)
                    e.dateEtatFrs?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.outline) }
                }
            }
        }
        // This branch and the compact one above are exclusive, so the badge and date appear
        // exactly once.
        if (!compact) Column(horizontalAlignment = Alignment.End) {
            StatutZoom(e.libelleEtat)
            e.dateEtatFrs?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.outline) }
        }
    }
}
