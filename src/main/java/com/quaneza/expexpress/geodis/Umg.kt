/*
 * Immutable serializable record whose properties all have defaults: palette false, quantite 1, the
 * rest null.
 */
package com.quaneza.expexpress.geodis

import kotlinx.serialization.Serializable

/**
 * Because every property has a default, kotlinx.serialization accepts input missing any of them;
 * for example, an absent quantite decodes as 1.
 */
@Serializable
data class Umg(
    val palette: Boolean = false,
    val paletteConsignee: Boolean? = null,
    val quantite: Int = 1,
    val poids: Double? = null,
    val volume: Double? = null,
    val longueurUnitaire: Int? = null,
    val largeurUnitaire: Int? = null,
    val hauteurUnitaire: Int? = null,
    val referenceColis: String? = null,
)
