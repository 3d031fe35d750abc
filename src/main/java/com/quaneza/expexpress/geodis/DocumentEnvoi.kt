/*
 * Serializable wrapper pairing an attached Document with a recipient-visibility flag.
 */
package com.quaneza.expexpress.geodis

import kotlinx.serialization.Serializable

/**
 * When visibiliteDestinataire is missing from input, it decodes as false, but pieceJointe must be
 * present.
 */
@Serializable
data class DocumentEnvoi(
    val visibiliteDestinataire: Boolean = false,
    val pieceJointe: Document
)
