package com.quaneza.expexpress

import com.quaneza.expexpress.geodis.Document
import kotlinx.serialization.Serializable

/**
 * Document joint, avec l'indication [visibleDestinataire] (faux par défaut).
 */
@Serializable
data class PieceJointe(
    val document: Document,
    val visibleDestinataire: Boolean = false,
)
