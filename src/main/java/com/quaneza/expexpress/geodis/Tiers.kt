/*
 * Holds a party record whose missing fields default to empty strings, with the country defaulting
 * to FR. avecIndicatifMobile returns a copy with the mobile prefix filled in from the companion's
 * country table.
 */
package com.quaneza.expexpress.geodis

import kotlinx.serialization.Serializable

/**
 * Tiers Geodis.
 *
 * Tous les champs sont non-nullables (chaînes vides si absent). Le seul champ
 * optionnel est `particulier` (null = pas renseigné).
 */
@Serializable
data class Tiers(
    val nom: String = "",
    val adresse1: String = "",
    val adresse2: String = "",
    val codePostal: String = "",
    val ville: String = "",
    val codePays: String = "FR",
    val email: String = "",
    val telFixe: String = "",
    val indTelMobile: String = "",
    val telMobile: String = "",
    val nomContact: String = "",
    val codePorte: String = "",
    val codeTiers: String = "",
    val particulier: Boolean? = null,
) {
    /**
     * Renseigne un indicatif mobile (`+xxx`) quand on a un numéro
     * mobile mais pas son indicatif, en se basant sur le pays.
     * Si le pays n'est pas connu, le tiers est renvoyé tel quel.
     *
     * N'écrase jamais un indicatif déjà saisi.
     */
    fun avecIndicatifMobile(): Tiers {
        // An empty mobile number needs no prefix, and a prefix already present is left as it is.
        if (telMobile.isBlank() || indTelMobile.isNotBlank()) return this
        // The country is trimmed and uppercased first, so " be " finds "+32". An unknown country
        // leaves the number unfiltered.
        val ind = INDICATIFS[codePays.trim().uppercase()] ?: return this
        // Example: FR with "06 12-34" gives "+33" and "061234", keeping the leading zero.
        return copy(
            indTelMobile = ind,
            // Ne garde que les chiffres du numéro (le préfixe pays
            // va dans indTelMobile).
            telMobile = telMobile.filter { it.isDigit() },
        )
    }

    companion object {
        /**
         * Keys must be uppercase to match the normalized lookup.
         */
        private val INDICATIFS = mapOf(
            "FR" to "+33", "BE" to "+32", "LU" to "+352", "CH" to "+41",
            "MC" to "+377", "DE" to "+49", "ES" to "+34", "IT" to "+39",
            "NL" to "+31", "PT" to "+351", "GB" to "+44", "IE" to "+353",
            "AT" to "+43",
        )
    }
}
