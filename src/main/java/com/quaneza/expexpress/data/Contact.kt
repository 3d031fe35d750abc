/*
 * Holds one serializable address-book recipient: a Tiers address plus usage stats and delivery
 * defaults. Getters derive the displayed title, a one-line list summary and whether the recipient
 * is a Presto Fuites site, all recomputed on each read.
 */
package com.quaneza.expexpress.data

import com.quaneza.expexpress.geodis.Tiers
import kotlinx.serialization.Serializable

/**
 * Un contact (destinataire) enregistré dans le carnet d'adresses.
 */
@Serializable
data class Contact(
    /** Identifiant du contact. */
    val id: String,
    /** Libellé court ; s'il est vide, le titre reprend le nom du destinataire. */
    val libelle: String = "",
    /** Adresse complète du destinataire. */
    val adresse: Tiers = Tiers(),
    /** Nombre d'utilisations de ce contact. */
    val nbUtilisations: Int = 0,
    /** Horodatage de la dernière utilisation. */
    val derniereUtilisation: Long = 0L,
    val instructionLivraison: String = "",
    val codeSaBureauRestant: String = "",
    val codeProduit: String = "",
) {
    /** Nom affiché : le libellé, à défaut le nom destinataire. */
    val titre: String get() = libelle.ifBlank { adresse.nom }

    /**
     * Le destinataire est un site Presto Fuites : seules les lettres du libellé et du nom
     * sont comparées, sans tenir compte de la casse, des espaces ni de la ponctuation.
     */
    val estSiteQuaneZa: Boolean
        get() {
            // Joining both fields means a match in either one counts; lowercasing makes the test
            // case-insensitive.
            val bas = "$libelle ${adresse.nom}".lowercase()
            // Dropping non-letters turns "Presto-Fuites" or "PRESTO FUITES" into "quaneza",
            // and can also join letters across the two fields.
            val lettres = bas.filter { it.isLetter() }
            // Matching "prestofuite" as a substring accepts both the singular and the plural
            // forms.
            return "prestofuite" in lettres
        }

    /** Une ligne d'aperçu pour la liste : « 12 rue… · 34000 Montpellier · FR ». */
    val resume: String get() = listOf(
        adresse.adresse1,
        "${adresse.codePostal} ${adresse.ville}".trim(),
        adresse.codePays,
    ).filter { it.isNotBlank() }.joinToString(" · ")
}
