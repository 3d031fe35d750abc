/*
 * Turns one EnvoiLocal into a compact Compose row and hands taps back to the caller through
 * onClick.
 */
package com.quaneza.expexpress.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.quaneza.expexpress.data.EnvoiLocal
import com.quaneza.expexpress.data.estStatutAnomalie
import com.quaneza.expexpress.data.jourMois

// Draws a single tappable row for a shipment in the tracking list: the
// recipient's avatar, the name, the date and last status, and a trailing arrow icon.
@Composable
private fun LigneEnvoiSuivi(e: EnvoiLocal, onClick: () -> Unit) {
    // Clip comes before clickable so the press ripple stays inside the small shape, and padding
    // comes after so the padded area still responds to taps.
    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(MaterialTheme.shapes.small)
            .clickable(onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Avatar(e.destinataire.nom, size = 36.dp)
        // Weight 1f gives the text column all space left after the avatar and arrow, so long names
        // are ellipsized and the arrow is never pushed off the row.
        Column(Modifier.weight(1f)) {
            Text(e.destinataire.nom, style = MaterialTheme.typography.titleSmall,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // listOfNotNull drops a null date so no stray separator appears; a missing status
            // falls back to the placeholder text, so the line is never empty.
            val ligne2 = listOfNotNull(jourMois(e.dateDepart), e.dernierStatut ?: "Pas encore de statut")
                .joinToString(" · ")
            // The anomaly check gets the raw dernierStatut, not the placeholder, and when it holds
            // the whole line turns red, date included.
            Text(
                ligne2,
                style = MaterialTheme.typography.bodySmall,
                color = if (estStatutAnomalie(e.dernierStatut)) Logistique.tamponRouge
                        else MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        Icon(AppIcons.flecheDroite, contentDescription = null, Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.outline)
    }
}
