package com.quaneza.expexpress.ui

import androidx.compose.ui.graphics.Color

/**
 * Présentation d'un envoi : `libelle` et couleur.
 */
class ApparenceEnvoi private constructor(
    val libelle: String,
    val couleur: Color,
)
