/*
 * Declares the modifiers a row's children use to size themselves, by weight or by fixed width.
 */
package com.quaneza.expexpress.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

// Étendue d'une ligne : un enfant peut y demander sa part de la largeur restante
// ou une largeur fixe.
interface LigneScope {
    fun Modifier.part(poids: Float = 1f): Modifier
    fun Modifier.largeurFixe(largeur: Dp): Modifier
}
