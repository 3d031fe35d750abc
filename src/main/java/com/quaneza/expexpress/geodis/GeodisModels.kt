/*
 * Builds text sort keys so tracking entries and shipments compare chronologically as plain
 * strings.
 */
package com.quaneza.expexpress.geodis

/**
 * Clé de tri chronologique : la date ISO si elle est renseignée, sinon la date "JJ/MM/AAAA"
 * remise dans l'ordre "AAAA-MM-JJ", suivie de l'heure.
 */
private fun cleChronologique(iso: String?, frs: String?, heure: String?): String {
    // A value that does not split into exactly three parts yields an empty date, so that key sorts
    // first.
    val date = iso?.takeIf { it.isNotBlank() }
        ?: frs?.split('/')?.takeIf { it.size == 3 }?.reversed()?.joinToString("-")
        ?: ""
    return "$date ${heure ?: ""}"
}

/**
 * Prefers heureSuivi, else heureSuiviFrs.
 */
val Suivi.cleTri: String
    get() = cleChronologique(dateSuivi, dateSuiviFrs, heureSuivi ?: heureSuiviFrs)

val EnvoiSimple.cleTri: String
    get() = cleChronologique(dateDepart, dateDepartFrs, null)
