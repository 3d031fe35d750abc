/*
 * Holds one required regimeFiscal string and five optional numeric or text fields, each null
 * unless supplied.
 */
package com.quaneza.expexpress.geodis

import kotlinx.serialization.Serializable

/**
 * The null defaults let decoding succeed when the optional keys are absent, but regimeFiscal must
 * always be present.
 */
@Serializable
data class VinSpiritueux(
    val regimeFiscal: String,
    val nbCols: Int? = null,
    val contenance: Double? = null,
    val volumeEnDroits: Double? = null,
    val noTitreMvtRefAdmin: String? = null,
    val dureeTransport: Double? = null
)
