/*
 * Formulaire d'envoi : l'option BRT (retrait) et les champs qui la suivent, la reprise d'un envoi
 * passé, et les agences de retrait proposées selon le destinataire et l'environnement.
 */
package com.quaneza.expexpress

import com.quaneza.expexpress.data.Environnement
import com.quaneza.expexpress.geodis.Document
import com.quaneza.expexpress.geodis.Tiers
import com.quaneza.expexpress.geodis.agencesPour
import kotlin.test.Test
import kotlin.test.assertEquals

/**
 * The tests are pure: each builds forms and addresses in memory and compares the values the form
 * functions and agencesPour return.
 */
class FormulaireTest {

    /**
     * The e-mail has spaces around it. The expected results show it trimmed wherever it is copied.
     */
    private val client = Tiers(nom = "Client", email = " client@ex.example ", telMobile = "0612")
    private val vide = NouvelEnvoiForm(destinataire = client, dateDepart = "2026-03-10")
    private val auto = "Récupération par technicien Société Exemple"

    @Test
    fun `le retrait remplit les champs automatiques et ne les vide que s'ils n'ont pas ete retouches`() {
        // Switching to BRT fills the pickup instruction with the fixed text, plus the recipient's
        // trimmed e-mail and mobile number.
        val brt = vide.avecOptionLivraison("BRT")
        assertEquals(listOf(auto, "client@ex.example", "0612"), listOf(brt.instructionEnlevement, brt.emailNotification, brt.smsNotification))
        // The SMS was changed by hand to "0700", so leaving BRT keeps it. The untouched automatic
        // fields are emptied.
        val quitte = brt.copy(smsNotification = "0700").avecOptionLivraison("MES")
        assertEquals(listOf("", "", "0700"), listOf(quitte.instructionEnlevement, quitte.emailNotification, quitte.smsNotification))
        // Between two options that are both not BRT, only optionLivraison changes.
        assertEquals(vide.copy(optionLivraison = "CXI"), vide.avecOptionLivraison("CXI"))

        val autre = Tiers(nom = "Autre", email = "autre@ex.example")
        // The e-mail still held the old recipient's address, so changing recipients replaces it
        // with the new one.
        assertEquals("autre@ex.example", brt.copy(destinataire = autre).avecRetrait(true, ancien = client).emailNotification)
    }

    @Test
    fun `la preinformation reprend le destinataire seulement en retrait`() {
        assertEquals("client@ex.example", vide.copy(optionLivraison = "BRT").emailPreinformation())
        // A blank field (" ") in BRT falls back to the recipient's mobile. Outside BRT, the e-mail
        // stays empty and the form's own SMS is trimmed.
        assertEquals("0612", vide.copy(optionLivraison = "BRT", smsNotification = " ").smsPreinformation())
        assertEquals("", vide.emailPreinformation())
        assertEquals("0700", vide.copy(smsNotification = " 0700 ").smsPreinformation())
    }

    @Test
    fun `la reprise vide dates, references, facture et pieces jointes`() {
        val doc = Document(nom = "facture.pdf", type = "application/pdf", contenu = "JVBERi0=")
        val envoi = vide.copy(
            reference1 = "R1", reference2 = "R2", dateLivraison = "2026-03-12", natureMarchandise = "Pièces",
            valider = true, imprimerEtiquette = false, piecesJointes = listOf(PieceJointe(doc)),
            vins = VinsForm(actif = true, document = doc),
            douane = DouaneForm(actif = true, eoriExpediteur = "FR1", noFacture = "F1", montantFacture = "10", dateFacture = "2026-03-01", factureJointe = doc),
        )
        // Reuse resets dates, references and the two flags, and drops attachments. The wine and
        // customs sections stay active; only the EORI is kept, and the documents and invoice
        // fields go.
        val attendu = envoi.copy(
            dateDepart = "", reference1 = "", reference2 = "", dateLivraison = "", valider = false, imprimerEtiquette = true,
            piecesJointes = emptyList(), vins = VinsForm(actif = true),
            douane = DouaneForm(actif = true, eoriExpediteur = "FR1"),
        )
        assertEquals(attendu, envoi.pourReprise())
    }

    @Test
    fun `les agences proposees dependent du departement ou du pays et du reseau`() {
        fun noms(t: Tiers, e: Environnement) = agencesPour(t, e).map { it.nom }
        // The leading space is ignored, and department 13 gives the Marseille agencies.
        val marseille = Tiers(codePostal = " 13015")
        // QUA offers both networks. FRANCE_EXPRESS and GEODIS each keep only their own agencies,
        // in the same order.
        assertEquals(listOf("GEODIS MARSEILLE", "GEODIS MIRAMAS", "FRANCE EXPRESS MARSEILLE"), noms(marseille, Environnement.QUA))
        assertEquals(listOf("FRANCE EXPRESS MARSEILLE"), noms(marseille, Environnement.FRANCE_EXPRESS))
        assertEquals(listOf("GEODIS MARSEILLE", "GEODIS MIRAMAS"), noms(marseille, Environnement.GEODIS))
        // The country code is trimmed and case is ignored, so " be " gives the Belgian agency.
        assertEquals(listOf("GEODIS D&E BELGIUM NV"), noms(Tiers(codePays = " be ", codePostal = "1830"), Environnement.GEODIS))
        // An empty country counts as France, so postcode 75012 gives Paris.
        assertEquals(listOf("GEODIS PARIS"), noms(Tiers(codePays = "", codePostal = "75012"), Environnement.FRANCE_EXPRESS))
        // A country with no postcode returns an empty list, and so does postcode 97400.
        assertEquals(emptyList(), noms(Tiers(codePays = "BEL"), Environnement.QUA))
        assertEquals(emptyList(), noms(Tiers(codePostal = "97400"), Environnement.QUA))
    }
}
