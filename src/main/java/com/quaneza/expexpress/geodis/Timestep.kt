/*
 * Serializable step with a position, two labels and an active flag; each field defaults to null.
 */
package com.quaneza.expexpress.geodis

import kotlinx.serialization.Serializable

@Serializable
data class Timestep(
    val position: Int? = null,
    val libelle: String? = null,
    val libelle2: String? = null,
    val actif: Boolean? = null
)
