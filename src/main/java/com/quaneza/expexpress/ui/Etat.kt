/*
 * Exposes status colours as getters, so every read re-evaluates its palette expression instead of
 * holding a stored colour.
 */
package com.quaneza.expexpress.ui

import androidx.compose.ui.graphics.Color

// Couleurs d'« état » dérivées de la palette de marque (clair / sombre).
object Etat {
    val succes: Color
        get() = c(0xFF0B8A63, 0xFF47CD89)
    /**
     * Background variants reuse soft palette tones rather than deriving from the matching
     * foreground.
     */
    val succesFond: Color get() = mintSoft
    val attention: Color
        get() = c(0xFFD97706, 0xFFFDB022)
    val attentionFond: Color get() = amberSoft
    val info: Color get() = primary
    val infoFond: Color get() = primarySoft
}
