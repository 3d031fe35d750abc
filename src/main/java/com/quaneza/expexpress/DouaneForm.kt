package com.quaneza.expexpress

import com.quaneza.expexpress.geodis.Document
import kotlinx.serialization.Serializable

/**
 * État du formulaire "Douane Export".
 */
@Serializable
data class DouaneForm(
    val actif: Boolean = false,
    val poidsNet: String = "",        // poids net douane
    val butEnvoi: String = "COMM",
    val motifEnvoi: String = "COM",
    val eoriExpediteur: String = "",
    val eoriDestinataire: String = "",
    val contact: String = "",         // personne à joindre douane
    val email: String = "",
    val telephone: String = "",
    val mandatRepresentation: Boolean = false,
    val expediteurExportateur: Boolean = true,
    val destinataireImportateur: Boolean = true,
    val noFacture: String = "",
    val montantFacture: String = "",
    val deviseFacture: String = "EUR",
    val dateFacture: String = "",
    val factureJointe: Document? = null
)
