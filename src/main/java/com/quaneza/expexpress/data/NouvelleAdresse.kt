package com.quaneza.expexpress.data

/** Saisie d'une nouvelle adresse. */
data class NouvelleAdresse(
    val adresse1: String,
    val adresse2: String = "",
    val codePostal: String,
    val ville: String,
    val commentaire: String = "",
)
