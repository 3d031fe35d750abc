/*
 * Implements LigneScope for columns: both part and largeurFixe ignore their argument and return
 * fillMaxWidth, so weights and fixed widths have no effect here.
 */
package com.quaneza.expexpress.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

/** Dans une colonne, part et largeurFixe occupent toute la largeur disponible. */
internal object PorteeColonne : LigneScope {
    override fun Modifier.part(poids: Float): Modifier = fillMaxWidth()
    override fun Modifier.largeurFixe(largeur: Dp): Modifier = fillMaxWidth()
}
