/*
 * Lays out the shipments screen from the width measured by the enclosing BoxWithConstraints,
 * deciding whether a fixed-width side column appears and whether the list card uses a table
 * layout. All content arrives as caller-supplied slots; this code only places them and passes the
 * table flag on to dispositionEnvoisCarteListeContenu.
 */
package com.quaneza.expexpress.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Layout of the envois screen: the list card, with a side column beside it
// when the available width allows two columns.
@Composable
private fun BoxWithConstraintsScope.EnvoisContenuBoite(
    cote: @Composable ColumnScope.() -> Unit,
    filtres: @Composable ColumnScope.() -> Unit,
    enTeteTableau: @Composable () -> Unit,
    defilant: @Composable (Modifier, Boolean, Boolean, Boolean) -> Unit,
) {
    val avecCote = maxWidth >= LARGEUR_DEUX_COLONNES
    // Subtracting 16.dp matches the Row spacing, so this is the width the weighted card really
    // gets; for example, 1000.dp wide with a 300.dp panel leaves 684.dp.
    val largeurListe = if (avecCote) maxWidth - LARGEUR_PANNEAU_COTE - 16.dp else maxWidth
    // The table test uses the list width after the panel is removed, so a wide screen showing the
    // panel can still fall back to the compact list.
    val avecTableau = largeurListe >= LARGEUR_MIN_TABLEAU

    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Liste principale.
        CarteListe(modifier = Modifier.weight(1f).fillMaxHeight()) {
            dispositionEnvoisCarteListeContenu(
                filtres = filtres,
                avecTableau = avecTableau,
                enTeteTableau = enTeteTableau,
                defilant = defilant,
            )
        }

        if (avecCote) {
            // The vertical scroll lets side content taller than the screen scroll on its own,
            // separately from the list card.
            Column(
                modifier = Modifier
                    .width(LARGEUR_PANNEAU_COTE)
                    .fillMaxHeight()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                cote()
            }
        }
    }
}
