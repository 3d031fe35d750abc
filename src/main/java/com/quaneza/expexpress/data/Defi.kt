/*
 * Lists progression challenges, each pairing a title and description with an integer objectif
 * target.
 */
package com.quaneza.expexpress.data

/**
 * Défis de progression : titre, description et objectif à atteindre.
 */
enum class Defi(val titre: String, val description: String, val objectif: Int) {
    PREMIER_DEPART("Premier départ", "Créer un premier envoi", 1),
    HABITUE("Habitué du quai", "10 envois", 10),
    CENTURION("Centurion", "100 envois", 100),
    SUR_LA_LANCEE("Sur la lancée", "5 jours ouvrés de suite", 5),
    JOUR_DE_RUSH("Jour de rush", "10 envois le même jour", 10),
    CLIENT_FIDELE("Client fidèle", "5 envois au même client", 5),
    PASSE_FRONTIERE("Passe-frontière", "Un envoi hors de France", 1),
    /**
     * The target of 1000 matches the one tonne in the description, so progress here is counted in
     * kilograms.
     */
    POIDS_LOURD("Poids lourd", "1 tonne expédiée", 1000),
}
