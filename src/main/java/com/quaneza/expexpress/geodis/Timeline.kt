/*
 * Serializable model holding an optional current position and its timesteps, defaulting to none
 * and empty.
 */
package com.quaneza.expexpress.geodis

import kotlinx.serialization.Serializable

@Serializable
data class Timeline(
    val positionCourante: Int? = null,
    val listTimesteps: List<Timestep> = emptyList()
)
