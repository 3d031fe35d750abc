/*
 * Holds shipment counters and derives the current level and progress toward each challenge from
 * them; valeur maps each Defi to one counter, and obtenu, progression and defisObtenus compare
 * that counter with its objectif.
 */
package com.quaneza.expexpress.data

import kotlin.ranges.coerceIn

data class Statistiques(
    val total: Int = 0,
    val colis: Int = 0,
    val poidsKg: Double = 0.0,
    val envoisDuMois: Int = 0,
    val colisDuMois: Int = 0,
    val serie: Int = 0,
    val meilleureSerie: Int = 0,
    val envoisInternationaux: Int = 0,
    val maxMemeDestinataire: Int = 0,
    val maxMemeJour: Int = 0,
) {
    /**
     * Takes the last entry, in declaration order, whose seuil is at most total; last throws if no
     * entry qualifies.
     */
    val niveau: Niveau get() = Niveau.entries.last { total >= it.seuil }

    /** Progression (0..1) vers le niveau suivant. */
    val progressionNiveau: Float
        get() {
            // At the top level there is no next level, so progress is full.
            val suivant = niveau.suivant ?: return 1f
            // With seuil 10, next seuil 25 and total 16, the result is 6 / 15 = 0.4.
            return (total - niveau.seuil).toFloat() / (suivant.seuil - niveau.seuil)
        }

    /**
     * The when expression must be exhaustive, so a new Defi entry needs a branch here.
     */
    fun valeur(d: Defi): Int = when (d) {
        Defi.PREMIER_DEPART, Defi.HABITUE, Defi.CENTURION -> total
        Defi.SUR_LA_LANCEE -> meilleureSerie
        Defi.JOUR_DE_RUSH -> maxMemeJour
        Defi.CLIENT_FIDELE -> maxMemeDestinataire
        Defi.PASSE_FRONTIERE -> envoisInternationaux
        // toInt truncates, so 12.9 kg counts as 12.
        Defi.POIDS_LOURD -> poidsKg.toInt()
    }

    fun obtenu(d: Defi) = valeur(d) >= d.objectif

    /**
     * Clamped so that overshooting the objectif still reads as 1.
     */
    fun progression(d: Defi): Float = (valeur(d).toFloat() / d.objectif).coerceIn(0f, 1f)

    /**
     * Recomputed on every access, in Defi declaration order.
     */
    val defisObtenus: List<Defi> get() = Defi.entries.filter { obtenu(it) }
}
