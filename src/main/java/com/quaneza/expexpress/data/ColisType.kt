package com.quaneza.expexpress.data

import kotlinx.serialization.Serializable

/** Un type de colis : libellé, poids et dimensions. */
@Serializable
data class ColisType(
    val id: String,
    val libelle: String,
    val palette: Boolean = false,
    val poids: String = "",
    val longueur: String = "",
    val largeur: String = "",
    val hauteur: String = "",
) {
    /** Poids et dimensions renseignés, par ex. « 5 kg · 30×20×10 cm ». */
    val resume: String get() = listOfNotNull(
        poids.takeIf { it.isNotBlank() }?.let { "$it kg" },
        listOf(longueur, largeur, hauteur).takeIf { it.all { v -> v.isNotBlank() } }
            ?.joinToString("×")?.let { "$it cm" },
    ).joinToString(" · ")
}
