/*
 * Models update checking and downloading as a closed set of states. Only the available,
 * downloading and error cases carry data: a version string or a message.
 */
package com.quaneza.expexpress

/** État de la recherche / téléchargement des mises à jour. */
sealed interface EtatMiseAJour {
    data object Inconnu : EtatMiseAJour
    data object Verification : EtatMiseAJour
    data object AJour : EtatMiseAJour
    data class Disponible(val version: String) : EtatMiseAJour
    data class Telechargement(val version: String) : EtatMiseAJour
    data class Erreur(val message: String) : EtatMiseAJour
}
