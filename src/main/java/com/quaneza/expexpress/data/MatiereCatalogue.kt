/*
 * Serializable catalogue record whose computed properties build display text from its stored
 * fields.
 */
package com.quaneza.expexpress.data

import kotlinx.serialization.Serializable

@Serializable
data class MatiereCatalogue(
    val id: String,
    val noOnu: String,
    val classeAdr: String,
    val groupeEmballage: String = "",
    val nomTechnique: String = "",
    val codeTypeEmballage: String = "",
    val codeQuantite: String = "LTR",
    val dangerEnv: Boolean = false,
) {
    /**
     * Joins the non-blank values of noOnu, groupeEmballage and classeAdr, in that order; "1203",
     * "", "3" gives "1203 - 3".
     */
    val reference: String
        get() = listOf(noOnu, groupeEmballage, classeAdr).filter { it.isNotBlank() }.joinToString(" - ")

    /**
     * Falls back to "ONU " plus noOnu when nomTechnique is blank.
     */
    val titre: String
        get() = nomTechnique.ifBlank { "ONU $noOnu" }
}
