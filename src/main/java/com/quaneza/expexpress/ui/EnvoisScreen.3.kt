/*
 * Arranges the shipments screen and draws the header row of its table. DispositionEnvois takes
 * each part of the screen as a composable slot and places it. In compact mode, read from
 * LocalCompact, everything stacks inside one scrolling screen. Otherwise a padded full-size column
 * hands its remaining height to a side column and a bordered table card, arranged according to the
 * available width. The Boolean given to defilant is true when the list sits inside that outer
 * scroll and false when it gets a bounded box of its own.
 */
package com.quaneza.expexpress.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.quaneza.expexpress.EcranDefilant

// ── Modèle ──────────────────────────────────────────────────────────────────────

// Largeurs fixes des colonnes du tableau.
private val LARGEUR_COLONNE_STATUT = 172.dp
/**
 * The header row ends with an empty spacer of this width, so that it lines up with the actions
 * column.
 */
private val LARGEUR_COLONNE_ACTIONS = 48.dp

/**
 * The header row starts with an empty spacer of this width, so that it lines up with the checkbox
 * column.
 */
private val LARGEUR_CASE = 26.dp
// Espacement horizontal entre les colonnes du tableau.
private val ESPACE_COLONNES = 15.dp
// ── Écran ───────────────────────────────────────────────────────────────────────

// Disposition défilante en mode compact, sinon en colonne occupant tout l'écran.
@Composable
private fun DispositionEnvois(
    enTete: @Composable () -> Unit,
    bandeau: @Composable () -> Unit,
    filtres: @Composable ColumnScope.() -> Unit,
    enTeteTableau: @Composable () -> Unit,
    defilant: @Composable ColumnScope.(Boolean) -> Unit,
    cote: @Composable ColumnScope.() -> Unit,
) {
    // This flag alone chooses between the scrolling layout and the full-height layout.
    val compact = LocalCompact.current
    if (compact) {
        EcranDefilant {
            enTete()
            bandeau()
            Card(
                shape = CardShape,
                border = BorderStroke(1.dp, line),
            ) {
                Column {
                    filtres()
                    // The compact branch never calls enTeteTableau and adds no divider, so the
                    // list shows below the filters with no column header.
                    defilant(true)
                }
            }
        }
    } else {
        Column(
            Modifier
                .fillMaxSize()
                .padding(start = 32.dp, top = 24.dp, end = 32.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            enTete()
            bandeau()
            // Through weight(1f), this box takes the height left after the header and the banner,
            // and its maxWidth chooses the arrangement.
            BoxWithConstraints(Modifier.fillMaxWidth().weight(1f)) {
                // This is true below 1330dp. At 1200dp, after the 20dp gap, the side column gets
                // 1180 × 1/2.2 ≈ 536dp and the card gets 1180 × 1.2/2.2 ≈ 644dp.
                val latLarge = maxWidth < 1330.dp
                if (latLarge) {
                    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(20.dp)) {
                        Row(Modifier.fillMaxWidth().weight(1f), horizontalArrangement = Arrangement.spacedBy(20.dp)) {
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(20.dp), content = cote)
                            Card(
                                Modifier.weight(1.2f).fillMaxHeight(),
                                shape = CardShape,
                                border = BorderStroke(1.dp, line),
                            ) {
                                Column {
                                    filtres()
                                    enTeteTableau()
                                    HorizontalDivider(color = line)
                                    // Through weight(1f), the list gets only the card height left
                                    // after the filters, the header and the divider, and false
                                    // tells it that its area is bounded.
                                    Box(Modifier.weight(1f)) { defilant(false) }
                                }
                            }
                        }
                    }
                } else {
                    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.CenterVertically) {
                        // At 1330dp or wider, the side column has no weight and takes the width of
                        // its content, and the card takes all the rest.
                        Column(Modifier.fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(20.dp), content = cote)
                        Card(
                            Modifier.weight(1f).fillMaxHeight(),
                            shape = CardShape,
                            border = BorderStroke(1.dp, line),
                        ) {
                            Column {
                                filtres()
                                enTeteTableau()
                                HorizontalDivider(color = line)
                                Box(Modifier.weight(1f)) { defilant(false) }
                            }
                        }
                    }
                }
            }
        }
    }
}

// En-tête du tableau des envois, suivi d'un séparateur.
@Composable
internal fun EnTeteTableauEnvois() {
    // The weights 2.4, 1.5, 1.0 and 0.9 share what remains after the 16dp of padding, the fixed
    // 246dp of widths and the six 15dp gaps. On a 1000dp row that leaves 648dp, so Destinataire
    // gets 648 × 2.4/5.8 ≈ 268dp.
    Row(
        Modifier.fillMaxWidth().background(tableHeaderBg).padding(horizontal = 8.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(ESPACE_COLONNES),
    ) {
        Spacer(Modifier.width(LARGEUR_CASE))
        CelluleEnTete("Destinataire", Modifier.weight(2.4f))
        CelluleEnTete("N° de suivi", Modifier.weight(1.5f))
        CelluleEnTete("Référence", Modifier.weight(1.0f))
        CelluleEnTete("Colis", Modifier.weight(0.9f))
        CelluleEnTete("Statut", Modifier.width(LARGEUR_COLONNE_STATUT))
        Spacer(Modifier.width(LARGEUR_COLONNE_ACTIONS))
    }
    HorizontalDivider(color = line)
}
