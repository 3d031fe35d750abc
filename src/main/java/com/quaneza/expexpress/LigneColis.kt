package com.quaneza.expexpress

import kotlinx.serialization.Serializable

// Une ligne de colis : quantité, poids, dimensions et indicateur de palette.
@Serializable
data class LigneColis(
    val quantite: String = "1",
    val poids: String = "",
    val longueur: String = "",
    val largeur: String = "",
    val hauteur: String = "",
    val palette: Boolean = false,
)
