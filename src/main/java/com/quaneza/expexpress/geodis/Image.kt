/*
 * Serializable record whose three string fields all default to null, so decoding tolerates absent
 * keys.
 */
package com.quaneza.expexpress.geodis

import kotlinx.serialization.Serializable

@Serializable
data class Image(
    val typeImage: String? = null,
    val urlAcces: String? = null,
    val dateSituationJustificationFrs: String? = null
)
