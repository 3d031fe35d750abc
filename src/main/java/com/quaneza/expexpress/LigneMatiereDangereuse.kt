/*
 * Holds one line of dangerous-goods data as serializable strings plus a boolean flag, with
 * defaults so that keys missing from the input still decode.
 */
package com.quaneza.expexpress

import kotlinx.serialization.Serializable

/**
 * Every field is text except dangerEnv, and only codeQuantite has a non-empty default, LTR.
 */
@Serializable
data class LigneMatiereDangereuse(
    val noOnu: String = "",
    val classeAdr: String = "",
    val groupeEmballage: String = "",
    val codeTypeEmballage: String = "",
    val nbEmballages: String = "",
    val nomTechnique: String = "",
    val codeQuantite: String = "LTR",
    val quantite: String = "",
    val dangerEnv: Boolean = false
)
