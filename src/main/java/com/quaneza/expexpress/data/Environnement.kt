/*
 * Lists the three service environments, one serving test data and two production, each with a
 * display label and a base URL ending in /services.
 */
package com.quaneza.expexpress.data

/**
 * Les trois endpoints possibles.
 */
enum class Environnement(val libelle: String, val baseUrl: String) {
    QUA(
        libelle = "Recette GEODIS (QUA – données de test)",
        baseUrl = "https://espace-client-qua.geodis.com/services",
    ),
    GEODIS(
        libelle = "Production GEODIS",
        baseUrl = "https://espace-client.geodis.com/services",
    ),
    FRANCE_EXPRESS(
        libelle = "Production France Express",
        baseUrl = "https://espace-client.france-express.com/services",
    ),
}
