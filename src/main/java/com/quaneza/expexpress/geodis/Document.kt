/*
 * Serializable record whose three fields default to null, so any of them may be absent when
 * decoded.
 */
package com.quaneza.expexpress.geodis

import kotlinx.serialization.Serializable

@Serializable
data class Document(
    val nom: String? = null,
    val type: String? = null,
    val contenu: String? = null
)
