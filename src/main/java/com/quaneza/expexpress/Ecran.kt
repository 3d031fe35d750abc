/*
 * Lists the app's panels. Each has a full label and a shorter one; for example, NOUVEL_ENVOI has
 * "Nouvel envoi" and "Envoyer".
 */
package com.quaneza.expexpress

/** Sélection du panneau affiché. */
enum class Ecran(val libelle: String, val libelleCourt: String) {
    ACCUEIL("Accueil", "Accueil"),
    NOUVEL_ENVOI("Nouvel envoi", "Envoyer"),
    ENVOIS("Mes envois", "Envois"),
    SUIVI("Suivi", "Suivi"),
    CARNET("Carnet d'adresses", "Carnet"),
    PARAMETRES("Paramètres", "Réglages"),
}
