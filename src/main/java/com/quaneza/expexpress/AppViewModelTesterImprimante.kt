/*
 * Builds a minimal ZPL test label sized from the settings, shifts it by the configured offset, and
 * sends it to the network printer. The outcome is always reported through setMessage, and a
 * failure becomes a message instead of an exception.
 */
package com.quaneza.expexpress

import com.quaneza.expexpress.data.Settings

/** Envoie une étiquette de test à l'imprimante réseau. */
private suspend fun AppViewModel.testerImprimante(s: Settings) {
    val (hote, port) = adresseImprimante(s.imprimanteReseau)
    // Points d'impression par mm du type d'étiquette choisi (8, soit 203 dpi, sinon).
    val ppm = s.typeEtiquette.pointsParMm ?: 8
    // Height is 135 mm for format "1" and 150 mm otherwise, while the width is fixed at 100 mm: at
    // 8 dots/mm this gives an 800 × 1200 frame with a 4-dot border.
    val hauteurMm = if (s.formatEtiquette == "1") 135 else 150
    // Étiquette volontairement très simple : juste un cadre et quelques champs.
    val zpl = "^XA" +
        "^CI28" +
        "^FO0,0^GB${100 * ppm},${hauteurMm * ppm},${ppm / 2}^FS" +
        "^FO40,40^A0N,48,48^FDExp Express^FS" +
        "^FO40,105^A0N,30,30^FDTest d'impression r\u00e9ussi^FS" +
        "^FO40,150^A0N,26,26^FD$hote:$port^FS" +
        "^XZ"
    // Décalage d'étiquette réglé dans les paramètres.
    val (dx, dy) = s.decalageEtiquetteMm
    // Shifting and sending are both inside the try, so either failure produces the
    // unreachable-printer text.
    val message = try {
        val aEnvoyer = decalerZpl(zpl.encodeToByteArray(), ppm, dx, dy)
        envoyerImprimanteReseau(hote, port, aEnvoyer)
        "\u00c9tiquette de test envoy\u00e9e \u00e0 $hote"
    } catch (e: Exception) {
        "Imprimante $hote:$port injoignable : ${e.message ?: e::class.simpleName}. " +
            "V\u00e9rifiez qu'elle est allum\u00e9e et sur le m\u00eame r\u00e9seau que cet appareil."
    }
    setMessage(message)
}
