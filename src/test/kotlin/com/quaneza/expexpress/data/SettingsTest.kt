/*
 * Réglages : heure de rappel, décalage d'étiquette, migration des modes de livraison et codes
 * proposés.
 */
package com.quaneza.expexpress.data

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertSame

class SettingsTest {

    @Test
    fun `l'heure de rappel se lit en minutes depuis minuit`() {
        // Spaces are trimmed and "h" is accepted as separator: 8 × 60 + 30 = 510, and 23:59 gives
        // 23 × 60 + 59 = 1439.
        assertEquals(510, Settings(heureRappel = " 8h30 ").minutesRappel)
        assertEquals(1439, Settings(heureRappel = "23:59").minutesRappel)
        // Hour 24, minute 60, a missing separator, a one-digit minute and an empty string all give
        // null.
        for (invalide in listOf("24:00", "12:60", "830", "8:5", "")) assertNull(Settings(heureRappel = invalide).minutesRappel)
    }

    @Test
    fun `le decalage accepte la virgule et centre le format 1`() {
        // A decimal comma is accepted; with the default format and centring, Y gains 10 mm (2.5
        // becomes 12.5) while X stays 1.5.
        assertEquals(1.5 to 12.5, Settings(decalageXMm = "1,5", decalageYMm = " 2,5").decalageEtiquetteMm)
        // Format "2" gets no such addition, and a decimal point is accepted too.
        assertEquals(1.5 to 2.5, Settings(decalageXMm = "1.5", decalageYMm = "2,5", formatEtiquette = "2").decalageEtiquetteMm)
        // Unreadable values count as 0.
        assertEquals(0.0 to 0.0, Settings(decalageXMm = "abc", decalageYMm = "", centrer135Sur150 = false).decalageEtiquetteMm)
    }

    @Test
    fun `la migration remplace les modes d'origine, garde ceux de l'utilisateur et ajoute les manquants une fois`() {
        val avant = Settings(
            modesLivraison = listOf(
                ModeLivraison("MES", "Messagerie"), ModeLivraison(" CXI"),
                ModeLivraison("DIE", "Europe à moi"), ModeLivraison("ZZZ", "Perso"),
            ),
        )
        val apres = avant.avecModesLivraisonAJour()
        // MES and CXI get new labels (CXI's code trimmed), DIE and ZZZ keep theirs, the order is
        // kept, and INP is appended.
        assertEquals(
            listOf(
                ModeLivraison("MES", "Messagerie France - Mess.plus"), ModeLivraison("CXI", "Express France - InterExpress"),
                ModeLivraison("DIE", "Europe à moi"), ModeLivraison("ZZZ", "Perso"),
                ModeLivraison("INP", "Express France - Securepac"),
            ),
            apres.modesLivraison,
        )
        assertEquals(1, apres.modesLivraisonVersion)
        // Once at version 1, a second migration returns the same instance.
        assertSame(apres, apres.avecModesLivraisonAJour())
    }

    @Test
    fun `les codes proposes sont ceux des modes, le defaut et l'actuel, sans vide ni doublon`() {
        val s = Settings(modesLivraison = listOf(ModeLivraison(" MES "), ModeLivraison(""), ModeLivraison("CXI")), codeProduitDefaut = "INP")
        // Mode codes come first, trimmed and without the blank one, then the default INP, then the
        // current code if it is not already listed.
        assertEquals(listOf("MES", "CXI", "INP", "DIE"), s.codesLivraison("DIE"))
        assertEquals(listOf("MES", "CXI", "INP"), s.codesLivraison("MES"))
    }
}
