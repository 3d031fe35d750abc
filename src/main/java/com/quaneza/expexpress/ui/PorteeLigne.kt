/*
 * Adapts a Compose RowScope to LigneScope, so callers can get weighted or fixed-width modifiers
 * without holding the row scope themselves.
 */
package com.quaneza.expexpress.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

/** Délègue à la [RowScope] courante. */
private class PorteeLigne(private val ligne: RowScope) : LigneScope {
    /**
     * weight is only reachable inside RowScope, so the call runs within the wrapped ligne.
     */
    override fun Modifier.part(poids: Float): Modifier = with(ligne) { weight(poids) }

    override fun Modifier.largeurFixe(largeur: Dp): Modifier = width(largeur)
}
