/*
 * Holds one location record as seven plain strings, with no serialization annotation and no checks
 * on their contents.
 */
package com.quaneza.expexpress.geodis

data class AgenceGeodis(
    val departement: String,
    val codeSa: String,
    val nom: String,
    val adresse: String,
    val codePostal: String,
    val ville: String,
    val activite: String
)
