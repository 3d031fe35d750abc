/*
 * Converts between ISO date strings, Unix day numbers and millisecond instants, and formats French
 * weekday and month labels. dateIsoDepuisJours and joursDepuisDateIso are inverse calendar
 * computations. The millisecond and current-date helpers only scale by MS_PAR_JOUR around them.
 * The label functions validate through joursDepuisDateIso and return the input unchanged when it
 * is not a valid date.
 */
package com.quaneza.expexpress.data

import kotlin.time.Clock

/**
 * Dates en ISO (aaaa-mm-jj), calendrier grégorien sans fuseau, calculées
 * depuis l'instant UTC.
 */
private const val MS_PAR_JOUR = 86_400_000L

private val DATE_ISO = Regex("\\d{4}-\\d{2}-\\d{2}")

fun dateIso(plusJours: Int = 0): String =
    dateIsoDepuisJours(
        Clock.System.now().toEpochMilliseconds() / MS_PAR_JOUR + plusJours,
    )

/** Date ISO d'un numéro de jour Unix. */
fun dateIsoDepuisJours(jours: Long): String {
    // Algorithme par ères de 400 ans (Hinnant) : jour Unix ↔ date grégorienne.
    val z = jours + 719468
    // Subtracting 146096 for a negative z makes the truncating division round down, so days before
    // the first era still get a negative ere.
    val ere = (if (z >= 0) z else z - 146096) / 146097
    val doe = z - ere * 146097                                            // [0, 146096]
    val yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365       // [0, 399]
    val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)                     // jour d'année depuis mars
    // For jours = 0: z = 719468, ere 4, doe 135080, yoe 369, doy 306, so mp is 10, mois becomes 1
    // and annee gets the +1 for January and February.
    val mp = (5 * doy + 2) / 153
    val jour = doy - (153 * mp + 2) / 5 + 1
    val mois = if (mp < 10) mp + 3 else mp - 9
    val annee = yoe + ere * 400 + (if (mois <= 2) 1 else 0)
    return "$annee-${mois.toString().padStart(2, '0')}-${jour.toString().padStart(2, '0')}"
}

/** Jour Unix d'une date ISO (aaaa-mm-jj) — null si invalide. */
fun joursDepuisDateIso(valeur: String): Long? {
    if (!estDateIso(valeur)) return null
    val (a, m, j) = valeur.split('-').map { it.toLong() }
    if (m !in 1..12 || j !in 1..31) return null
    // Algorithme par ères de 400 ans (Hinnant).
    val y = a - if (m <= 2) 1 else 0
    // This is the same floor adjustment as on the other side: subtracting 399 makes a negative y
    // divide downward.
    val ere = (if (y >= 0) y else y - 399) / 400
    val yoe = y - ere * 400                                      // [0, 399]
    val doy = (153 * (if (m > 2) m - 3 else m + 9) + 2) / 5 + j - 1 // [0, 365]
    val doe = yoe * 365 + yoe / 4 - yoe / 100 + doy             // [0, 146096]
    return ere * 146097 + doe - 719468
}

/** Instant Unix (ms, minuit UTC) d'une date ISO — null si invalide. */
fun millisDepuisDateIso(valeur: String): Long? =
    joursDepuisDateIso(valeur)?.let { it * MS_PAR_JOUR }

/** Date ISO d'un instant Unix. */
fun dateIsoDepuisMillis(millis: Long): String = dateIsoDepuisJours(millis / MS_PAR_JOUR)

/** Vrai pour une date au format ISO (aaaa-mm-jj). */
fun estDateIso(valeur: String): Boolean =
    DATE_ISO.matches(valeur)

private val JOURS = listOf(
    "lundi", "mardi", "mercredi", "jeudi", "vendredi", "samedi", "dimanche",
)
private val MOIS = listOf(
    "janvier", "février", "mars", "avril", "mai", "juin",
    "juillet", "août", "septembre", "octobre", "novembre", "décembre",
)

/** "mercredi 15 juillet". */
fun dateLongue(date: String): String {
    // The result of jourSemaine indexes JOURS, so it must lie in 0..6.
    val jours = joursDepuisDateIso(date) ?: return date
    val jour = JOURS[jourSemaine(jours).toInt()]
    // This line is reached only for a valid date, so index 8 starts the day part; trimStart turns
    // 05 into 5.
    val quantieme = date.substring(8).trimStart('0')
    val mois = MOIS[date.substring(5, 7).toInt() - 1]
    return "$jour $quantieme $mois"
}

/** "lun. 15". */
fun jourCourt(date: String): String {
    val jours = joursDepuisDateIso(date) ?: return date
    val libelle = JOURS[jourSemaine(jours).toInt()].take(3)
    return "$libelle. ${date.substring(8).trimStart('0')}"
}

/** "15/07" — date ISO en jour/mois lisible. */
fun jourMois(date: String): String =
    if (estDateIso(date)) "${date.substring(8)}/${date.substring(5, 7)}" else date
