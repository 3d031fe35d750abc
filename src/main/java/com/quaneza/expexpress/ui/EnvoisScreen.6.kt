/*
 * Draws a compact selection bar: a top row with a close button, the selected count and three icon
 * actions, then a full-width validate button below. The caller owns all state, passing the count,
 * a busy flag and one callback per action, and the bar only forwards clicks. While occupe is true,
 * every action except closing is disabled.
 */
package com.quaneza.expexpress.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * nb is printed as given, so zero shows "0 sélectionné(s)"; hiding the bar when nothing is
 * selected is up to the caller.
 */
@Composable
private fun BarreSelectionCompacte(
    nb: Int,
    occupe: Boolean,
    onFermer: () -> Unit,
    onValider: () -> Unit,
    onEtiquettes: () -> Unit,
    onImprimer: () -> Unit,
    onSupprimer: () -> Unit
) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start    // colonne elle-même alignée à gauche
    ) {
        // ── Ligne 1 : fermer + N sélectionné(s) … icônes à droite ──
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Close ignores occupe, so selection mode can always be left, even while an action is
            // running.
            IconButton(onClick = onFermer) { Icon(Icons.Default.Close, "Fermer") }
            // weight(1f) gives the text all the width left after the buttons, which pushes the
            // three icons to the right edge.
            Text("$nb sélectionné(s)",
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                modifier = Modifier.weight(1f))
            // The second Icon argument is the content description that accessibility services read
            // aloud.
            IconButton(onClick = onEtiquettes, enabled = !occupe) { Icon(Icons.Default.Download, "Étiquettes") }
            IconButton(onClick = onImprimer, enabled = !occupe) { Icon(Icons.Default.Print, "Imprimer") }
            IconButton(onClick = onSupprimer, enabled = !occupe) { Icon(Icons.Default.Delete, "Supprimer") }
        }

        // ── Ligne 2 : Valider ──
        Button(onClick = onValider, enabled = !occupe,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
            Text("Valider (manipuler)")
        }
    }
}
