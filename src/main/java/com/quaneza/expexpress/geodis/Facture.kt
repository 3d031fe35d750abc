/*
 * Serializable invoice record whose fields all default to null, so input missing any key still
 * decodes without error.
 */
package com.quaneza.expexpress.geodis

import kotlinx.serialization.Serializable

@Serializable
data class Facture(
    val noFacture: String? = null,
    val montantFacture: QuantiteMontant? = null,
    val dateFacture: String? = null,
    val pieceJointe: Document? = null
)
