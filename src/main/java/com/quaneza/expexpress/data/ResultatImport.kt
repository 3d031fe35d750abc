/*
 * Serializable private record holding a single integer count, ajoutes, visible only inside this
 * file.
 */
package com.quaneza.expexpress.data

import kotlinx.serialization.Serializable

@Serializable
private data class ResultatImport(val ajoutes: Int)
