/*
 * Fichiers CSV écrits puis relus : cellules spéciales, lecture d'un export de tableur en cp1252,
 * export du carnet réimportable tel quel, export des envois.
 */
package com.quaneza.expexpress.data

import com.quaneza.expexpress.geodis.Tiers
import kotlin.test.Test
import kotlin.test.assertEquals

class CsvTest {

    @Test
    fun `les cellules speciales sont citees et relues a l'identique`() {
        val lignes = listOf(listOf("a;b", " x", "c\"d", "l1\nl2", ""), listOf("simple"))
        val octets = Csv.ecrire(lignes)
        // The bytes start with a byte-order mark, cells are separated by ';' and rows end with
        // CRLF; a cell holding ';', a leading space, a quote or a line break is quoted with inner
        // quotes doubled, while the empty cell and "simple" stay bare.
        assertEquals("\uFEFF\"a;b\";\" x\";\"c\"\"d\";\"l1\nl2\";\r\nsimple\r\n", octets.decodeToString())
        // Reading those bytes gives back the same rows, trailing empty cell and embedded line
        // break included.
        assertEquals(lignes, Csv.lire(octets))
    }

    @Test
    fun `un CSV cp1252 a virgules sans saut final est lu`() {
        // The header uses commas, rows end with a lone LF, the last row has no line break, and the
        // accented bytes are single bytes that are not valid UTF-8.
        val octets = "nom,ville\nCaf".toByteArray() + byteArrayOf(0xE9.toByte(), ' '.code.toByte(), 0x80.toByte()) +
            ",N".toByteArray() + byteArrayOf(0xEE.toByte()) + "mes".toByteArray()
        // The expected text shows those bytes read as cp1252 and the comma taken as separator.
        assertEquals(listOf(listOf("nom", "ville"), listOf("Café €", "Nîmes")), Csv.lire(octets))
    }

    @Test
    fun `l'export du carnet se reimporte tel quel`() {
        val contacts = listOf(
            Contact(
                id = "x", libelle = "Labo", nbUtilisations = 7, instructionLivraison = "Porte \"B\"; 2e étage\nsonner",
                codeSaBureauRestant = "034016", codeProduit = "CXI",
                adresse = Tiers(
                    nom = "Laboratoire Sud", adresse1 = "1 rue A", adresse2 = "BP 3", codePostal = "34000",
                    ville = "Montpellier", email = "labo@sud.example", telFixe = "0467000000", telMobile = "0600000000",
                    nomContact = "Mme Sud", codePorte = "1234", codeTiers = "T9", particulier = false,
                ),
            ),
            Contact(id = "x", adresse = Tiers(nom = "Jean Privé", codePostal = "1000", ville = "Bruxelles", codePays = "BE", particulier = true)),
            Contact(id = "x", adresse = Tiers(nom = "Inconnu", codePostal = "75012", ville = "Paris")),
        )
        // No contact exists yet and every new id is "x", the id each original was given, so the
        // contacts can compare equal.
        val relu = ImportGeodis.analyser(Csv.lire(ExportCarnet.csv(contacts)), emptyList()) { "x" }
        // Zero already-present and zero duplicates: each field survives the round trip, including
        // the quote, semicolon and line break of the instruction and both values of particulier.
        assertEquals(ImportCarnet(contacts, 0, 0), relu)
    }

    @Test
    fun `l'export des envois donne une ligne par envoi`() {
        val envois = listOf(
            EnvoiLocal(
                noSuivi = "123", dateDepart = "2026-03-10", codeProduit = "MES", nbColis = 2, poids = 2.5,
                destinataire = Tiers(nom = "Dupont; fils", codePostal = "34000", ville = "Montpellier"),
                valide = true, creeLe = 0, creePar = "POSTE1",
            ),
            EnvoiLocal(
                noSuivi = "456", noRecepisse = "R", reference1 = "REF", dateDepart = "2026-03-11", codeProduit = "CXI",
                destinataire = Tiers(nom = "B", codePays = "BE"), nbColis = 1, poids = null, creeLe = 0,
                dernierStatut = "Livré", statutLe = "2026-03-12", urlSuivi = "https://suivi.example/456",
            ),
        )
        val relu = Csv.lire(ExportEnvois.csv(envois))
        // After EN_TETE comes one row per envoi: a weight of 2.5 is written "2,5" and a null one
        // empty, valide becomes "Oui" or "Non", and a recipient given no country shows "FR".
        assertEquals(
            listOf(
                ExportEnvois.EN_TETE,
                listOf("123", "", "", "2026-03-10", "MES", "Dupont; fils", "34000", "Montpellier", "FR", "2", "2,5", "Oui", "", "", "POSTE1", ""),
                listOf("456", "R", "REF", "2026-03-11", "CXI", "B", "", "", "BE", "1", "", "Non", "Livré", "2026-03-12", "", "https://suivi.example/456"),
            ),
            relu,
        )
    }
}
