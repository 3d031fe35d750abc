/*
 * Holds the outcome of an operation on envois as serializable data: per-stage counts, optional
 * etiquette and bordereau documents, each with its own error message, and a list of RetourEnvoi.
 */
package com.quaneza.expexpress.geodis

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input that lacks a field still decodes, giving zero counts,
 * null messages and documents, and an empty list.
 */
@Serializable
data class RetourOperationEnvois(
    val msgErreur: Message? = null,
    val nbEnvoisATraiter: Int = 0,
    val nbEnvoisEnregistres: Int = 0,
    val nbEnvoisValides: Int = 0,
    val nbEnvoisEtiquetes: Int = 0,
    val nbEnvoisSupprimes: Int = 0,
    val docEtiquette: Document? = null,
    val docBordereau: Document? = null,
    val msgErreurEtiquette: Message? = null,
    val msgErreurBordereau: Message? = null,
    val listRetoursEnvois: List<RetourEnvoi> = emptyList()
)
