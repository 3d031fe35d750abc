/*
 * Holds the current default delivery modes with their list version, a smaller two-mode v0 list,
 * and a test for whether a status label means delivered.
 */
package com.quaneza.expexpress.data

/**
 * Modes de livraison par défaut.
 */
val MODES_LIVRAISON_DEFAUT = listOf(
    ModeLivraison("MES", "Messagerie France - Mess.plus"),
    ModeLivraison("CXI", "Express France - InterExpress"),
    ModeLivraison("DIE", "Europe"),
    ModeLivraison("INP", "Express France - Securepac"),
)

/**
 * Version de la liste des modes de livraison par défaut.
 */
const val MODES_LIVRAISON_VERSION = 1

/**
 * Base minimale v0 des modes de livraison (Messagerie + Interexpress).
 */
internal val MODES_LIVRAISON_V0 = listOf(
    ModeLivraison("MES", "Messagerie"),
    ModeLivraison("CXI", "Interexpress"),
)

/**
 * « livré » ou « livre » en début de mot, casse ignorée. Un libellé qui contient « non »
 * n'est jamais considéré comme livré.
 */
private val LIVRE = Regex("\\blivr[ée]", RegexOption.IGNORE_CASE)

/**
 * A null label gives false; "Livrée" gives true, but "Non livré" gives false because "non" is
 * searched anywhere in the label, ignoring case.
 */
fun estStatutLivre(libelle: String?): Boolean =
    libelle != null && LIVRE.containsMatchIn(libelle) && !libelle.contains("non", ignoreCase = true)
