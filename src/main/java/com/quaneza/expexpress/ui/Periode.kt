/*
 * Named periods, each with a label and day count; TOUT carries null.
 */
package com.quaneza.expexpress.ui

internal enum class Periode(val libelle: String, val jours: Int?) {
    AUJOURDHUI("Aujourd'hui", 0),
    SEMAINE("7 jours", 7),
    MOIS("30 jours", 30),
    TOUT("Tout", null),
}
