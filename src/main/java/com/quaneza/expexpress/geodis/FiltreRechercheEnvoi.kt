/*
 * Serializable search filter with a single required noSuivi string, so decoding input that lacks
 * it fails.
 */
package com.quaneza.expexpress.geodis

import kotlinx.serialization.Serializable

@Serializable
data class FiltreRechercheEnvoi(val noSuivi: String)
