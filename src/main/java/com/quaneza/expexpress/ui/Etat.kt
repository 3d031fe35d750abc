/*
 * Exposes status colours as getters, so every read re-evaluates its palette expression instead of
 * holding a stored colour.
 */
package com.quaneza.expexpress.ui

import androidx.compose.ui.graphics.Color

// Couleurs d'« état » dérivées de la palette de marque (clair / sombre).
object Etat {
    val Succes: Color
        get() = c(0xFF0B8A63, 0xFF47CD89)
    /**
     * Background variants reuse soft palette tones rather than deriving from the matching
     * foreground.
     */
    val SuccesFond: Color get() = mintSoft
    val Attention: Color
        get() = c(0xFFD97706, 0xFFFDB022)
    val AttentionFond: Color get() = amberSoft
    val Info: Color get() = primary
    val InfoFond: Color get() = primarySoft

    // Mêmes couleurs sous leur graphie en minuscules, lue par une partie des écrans.
    @get:JvmName("getSuccesMinuscule")
    val succes: Color get() = Succes
    @get:JvmName("getSuccesFondMinuscule")
    val succesFond: Color get() = SuccesFond
    @get:JvmName("getAttentionMinuscule")
    val attention: Color get() = Attention
    @get:JvmName("getAttentionFondMinuscule")
    val attentionFond: Color get() = AttentionFond
    @get:JvmName("getInfoMinuscule")
    val info: Color get() = Info
    @get:JvmName("getInfoFondMinuscule")
    val infoFond: Color get() = InfoFond
}
