/*
 * Serializable record with no defaults, so decoding requires all three fields, including the
 * string list.
 */
package com.quaneza.expexpress.geodis

import kotlinx.serialization.Serializable

@Serializable
data class ImpressionEtiquettes(
    val typeImpressionEtiquette: String,
    val formatEtiquette: String,
    val listNosSuivis: List<String>
)
