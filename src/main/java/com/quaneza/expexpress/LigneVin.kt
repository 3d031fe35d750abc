/*
 * Holds one serializable record of six text fields; each has a default, so decoding tolerates
 * missing keys.
 */
package com.quaneza.expexpress

import kotlinx.serialization.Serializable

@Serializable
data class LigneVin(
    val regimeFiscal: String = "CRD",
    val nbCols: String = "",
    val contenance: String = "",
    val volumeEnDroits: String = "",
    val noTitreMouvement: String = "",
    val dureeTransport: String = "",
)
