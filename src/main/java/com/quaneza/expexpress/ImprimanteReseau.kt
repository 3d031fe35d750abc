/*
 * Turns a typed printer target into a host and port for raw printing, falling back to port 9100.
 */
package com.quaneza.expexpress

/** Port standard d'impression brute (AppSocket / JetDirect). */
const val PORT_IMPRESSION_BRUTE = 9100

/**
 * Découpe une cible d'impression en (hôte, port). Un port optionnel suit le dernier `:` ;
 * sans port, ou avec un port invalide, on retombe sur [PORT_IMPRESSION_BRUTE].
 * Une adresse IPv6 brute sans port n'est pas reconnue comme telle.
 */
fun adresseImprimante(saisie: String): Pair<String, Int> {
    val texte = saisie.trim()
    val separateur = texte.lastIndexOf(':')
    // The test separateur > 0 ignores a colon at the very start. "imprimante:9101" gives
    // ("imprimante", 9101), while "imp:abc" keeps the whole text as host with port 9100.
    val port = if (separateur > 0) texte.substring(separateur + 1).toIntOrNull() else null
    return if (port != null) texte.substring(0, separateur) to port
    else texte to PORT_IMPRESSION_BRUTE
}
