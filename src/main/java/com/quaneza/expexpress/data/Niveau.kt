/*
 * Defines level tiers in declaration order, each with a display label and a threshold that rises
 * from 0 to 400.
 */
package com.quaneza.expexpress.data

/** Paliers de niveau. */
enum class Niveau(val libelle: String, val seuil: Int) {
    APPRENTI("Apprenti coursier", 0),
    COURSIER("Coursier", 5),
    LIVREUR("Livreur confirmé", 20),
    CHEF_DE_QUAI("Chef de quai", 50),
    TRANSPORTEUR("Transporteur", 150),
    LEGENDE("Logisticien légendaire", 400);

    /**
     * Null for LEGENDE, the last entry; for example, COURSIER gives LIVREUR.
     */
    val suivant: Niveau? get() = entries.getOrNull(ordinal + 1)
}
