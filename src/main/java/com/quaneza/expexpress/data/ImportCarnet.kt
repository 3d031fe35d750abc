package com.quaneza.expexpress.data

/** Résultat d'un import de carnet. */
data class ImportCarnet(
    val nouveaux: List<Contact>,
    val dejaPresents: Int,
    val doublons: Int,
)
