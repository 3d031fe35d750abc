package com.quaneza.expexpress

import kotlinx.serialization.Serializable

/**
 * Déclaration des matières dangereuses d'un envoi.
 *
 * Chaque [LigneMatiereDangereuse] décrit une matière ; les quantités sont saisies en chaîne.
 */
@Serializable
data class MatieresDangereusesForm(
    val actif: Boolean = false,
    /** Une ou plusieurs matières dangereuses ; une ligne vide par défaut. */
    val lignes: List<LigneMatiereDangereuse> = listOf(LigneMatiereDangereuse()),
    /** Poids quantité limitée. */
    val poidsQteLimitee: String = "",
    /** Danger pour l'environnement si quantité limitée — case Oui/Non. */
    val dangerEnvQteLimitee: Boolean = false,
    /** Nb colis quantité exceptée. */
    val nbColisQteExceptee: String = "",
    /** Danger pour l'environnement si quantité exceptée — case Oui/Non. */
    val dangerEnvQteExceptee: Boolean = false
)
