/*
 * Gives logistics-themed names to palette colours through getters, so each read re-evaluates the
 * underlying palette value.
 */
package com.quaneza.expexpress.ui

import androidx.compose.ui.graphics.Color

// Alias de couleurs « logistique » tirés de la palette de marque.
object Logistique {
    val kraft: Color
        get() = amber

    val kraftClair: Color
        get() = amberSoft

    val kraftFonce: Color
        get() = c(0xFFB4700A, 0xFFFDB022)
    val marine: Color
        get() = primary

    val marineNuit: Color
        get() = primaryDeep
    val signal: Color
        get() = accent

    /**
     * Unlike its neighbours, this is one fixed colour, not taken from the palette or from c.
     */
    val signalClair: Color
        get() = Color(0xFFFF9A5A)

    val tamponRouge: Color get() = danger
    val bitume: Color
        get() = c(0xFF3B4256, 0xFFAEB6C3)
}
