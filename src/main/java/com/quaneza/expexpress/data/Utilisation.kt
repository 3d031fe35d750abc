/*
 * Wraps a single Tiers value as adresse in a serializable record that, being private, can be used
 * only within this file.
 */
package com.quaneza.expexpress.data

import com.quaneza.expexpress.geodis.Tiers
import kotlinx.serialization.Serializable

@Serializable
private data class Utilisation(
    val adresse: Tiers
)
