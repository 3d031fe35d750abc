/*
 * Lays out a list card as a padded filter area, a divider, an optional table header and a
 * scrolling body that fills the remaining height. The tableau flag both shows the header and is
 * passed to the body, so the two stay in step.
 */
package com.quaneza.expexpress.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun ColumnScope.carteListeContent(
    filtres: @Composable ColumnScope.() -> Unit,
    tableau: Boolean,
    enTeteTableau: @Composable () -> Unit,
    defilant: @Composable ColumnScope.(Boolean) -> Unit
) {
    // Filtres en haut, puis l'en-tete du tableau (si affiche) et le contenu defilant qui occupe
    // tout l'espace restant de la carte.
    Column(
        Modifier
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        filtres()
    }
    HorizontalDivider(color = line)
    // The header sits outside the scrolling column, so it stays fixed while the rows scroll.
    if (tableau) enTeteTableau()
    // weight(1f) gives the body all the height left after the filters and header, and the
    // remembered scroll state keeps its position across recompositions.
    Column(
        Modifier
            .fillMaxWidth()
            .weight(1f)
            .verticalScroll(rememberScrollState())
    ) { defilant(tableau) }
}
