/*
 * Tableau de bord : compteurs et séries de jours ouvrés, niveau et défis, activité récente,
 * envois à surveiller.
 */
package com.quaneza.expexpress.data

import com.quaneza.expexpress.geodis.Tiers
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse

class StatistiquesTest {

    /**
     * noSuivi is date plus name, so two envois on one day need different names; weight defaults to
     * null and creeLe to 0.
     */
    private fun envoi(
        date: String, nom: String = "A", pays: String = "FR", colis: Int = 1, poids: Double? = null,
        valide: Boolean = false, statut: String? = null, cp: String = "34000",
    ) = EnvoiLocal(
        noSuivi = "$date$nom", dateDepart = date, codeProduit = "MES", destinataire = Tiers(nom = nom, codePays = pays, codePostal = cp),
        nbColis = colis, poids = poids, valide = valide, dernierStatut = statut, creeLe = 0,
    )

    // 2026-02-27 et 2026-03-06 sont des vendredis, 2026-03-07 un samedi, 2026-03-10 un mardi.
    private val envois = listOf(
        envoi("2026-02-27", poids = 10.0),
        envoi("2026-03-04", nom = " a ", cp = " 34000", colis = 2),
        envoi("2026-03-06", nom = "B", pays = "BE", poids = 2.5),
        envoi("2026-03-07", poids = 1.0),
        envoi("2026-03-09", nom = "C", pays = ""),
        envoi("2026-03-09", colis = 3),
        envoi("2026-03-10", nom = "D", pays = "de"),
    )

    @Test
    fun `les compteurs et la serie en cours enjambent le week-end`() {
        // 7 envois, 1 + 2 + 1 + 1 + 1 + 3 + 1 = 10 parcels and 10 + 2.5 + 1 = 13.5 kg, null
        // weights adding nothing.
        assertEquals(Statistiques(7, 10, 13.5, 6, 9, 3, 3, 2, 4, 2), statistiques(envois, "2026-03-10"))
        // Two days later, with nothing sent on the 11th or the 12th, the streak is 0.
        assertEquals(0, statistiques(envois, "2026-03-12").serie)
        // With no envoi every counter keeps its default.
        assertEquals(Statistiques(), statistiques(emptyList(), "2026-03-10"))
    }

    @Test
    fun `niveau, progression et defis suivent les compteurs`() {
        val s = Statistiques(total = 35, poidsKg = 999.9)
        assertEquals(Niveau.LIVREUR, s.niveau)
        assertEquals(0.5f, s.progressionNiveau)
        assertEquals(0.35f, s.progression(Defi.CENTURION))
        // Only these two challenges are earned, in this order, with 35 envois and 999.9 kg.
        assertEquals(listOf(Defi.PREMIER_DEPART, Defi.HABITUE), s.defisObtenus)
        // 400 envois, or 1500 kg for POIDS_LOURD, cap progress at 1.
        assertEquals(1f, Statistiques(total = 400).progressionNiveau)
        assertEquals(1f, Statistiques(poidsKg = 1500.0).progression(Defi.POIDS_LOURD))
    }

    @Test
    fun `l'activite recente saute les week-ends, du plus ancien au plus recent`() {
        // The three last working days up to Tuesday 10 are Friday 6, Monday 9 and Tuesday 10;
        // Saturday 7's envoi is left out.
        assertEquals(
            listOf("2026-03-06" to 1, "2026-03-09" to 2, "2026-03-10" to 1),
            activiteRecente(envois, nb = 3, aujourdhui = "2026-03-10"),
        )
    }

    @Test
    fun `les anomalies puis les envois en retard sont a surveiller, jamais les livres`() {
        val suivis = listOf(
            envoi("2026-03-09", nom = "anomalie", valide = true, statut = "Colis en instance"),
            envoi("2026-03-04", nom = "retard", valide = true, statut = "En cours"),
            envoi("2026-03-06", nom = "recent", valide = true),
            envoi("2026-03-02", nom = "livre", valide = true, statut = "Livré après avarie"),
            envoi("2026-03-02", nom = "non valide"),
            envoi("2026-01-02", nom = "ancien", valide = true),
        )
        // Working days run from departure to today: Monday 9 to Tuesday 10 is 1, and Wednesday 4
        // gives Thursday, Friday, Monday, Tuesday, so 4; the anomaly comes first though more
        // recent, and the delivered, non-validated and January envois are absent.
        assertEquals(
            listOf("anomalie" to 1, "retard" to 4),
            envoisASurveiller(suivis, "2026-03-10").map { it.envoi.destinataire.nom to it.joursOuvres },
        )
        assertEquals(3, nbEnCoursDeLivraison(suivis, "2026-03-10"))
        // A delivered status is not an anomaly even when it mentions damage.
        assertFalse(estStatutAnomalie("Livré après avarie"))
    }
}
