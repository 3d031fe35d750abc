/*
 * Import d'un export du carnet GEODIS, depuis le CSV et depuis le même classeur enregistré en .xls
 * par un vrai tableur (src/test/resources) : doublons, contacts déjà au carnet, lignes sans nom.
 */
package com.quaneza.expexpress.data

import com.quaneza.expexpress.geodis.Tiers
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class ImportGeodisTest {

    private fun ressource(nom: String) = javaClass.getResourceAsStream("/$nom")!!.readBytes()

    /**
     * The files also hold this contact, so it is counted in dejaPresents instead of being
     * imported.
     */
    private val existant = Contact(
        id = "deja",
        adresse = Tiers(nom = "Œnothèque Durand", adresse1 = "3 place du Marché", codePostal = "34000", ville = "Montpellier"),
    )

    private fun importer(lignes: List<List<String>>): ImportCarnet {
        var n = 0
        // The counter is local to each call, so every import numbers its new contacts "1", "2" and
        // so on from the start, which lets the CSV and xls results compare equal.
        return ImportGeodis.analyser(lignes, listOf(existant)) { (++n).toString() }
    }

    @Test
    fun `le CSV et le xls donnent les memes contacts, sans doublon ni deja present`() {
        // Two contacts come out of the file; one duplicate row and the contact already in the
        // address book are only counted.
        val attendu = ImportCarnet(
            listOf(
                Contact(
                    id = "1", libelle = "Atelier", nbUtilisations = 3, instructionLivraison = "Sonner deux fois", codeProduit = "MES",
                    adresse = Tiers(
                        nom = "Atelier Martin", adresse1 = "12 rue des Lilas", adresse2 = "Bât. B", codePostal = "06000",
                        ville = "Nice", email = "contact@martin.example", telFixe = "0493000000", telMobile = "0612345678",
                        nomContact = "Paul Martin", codePorte = "A12", codeTiers = "C1", particulier = false,
                    ),
                ),
                Contact(id = "2", adresse = Tiers(nom = "Brasserie Dupuis", adresse1 = "Rue Haute 5", codePostal = "1000", ville = "Bruxelles", codePays = "BE", particulier = true)),
            ),
            dejaPresents = 1,
            doublons = 1,
        )
        assertEquals(attendu, importer(Csv.lire(ressource("carnet-geodis.csv"))))
        // The same workbook saved as xls, read through its first sheet, must give the identical
        // result.
        assertEquals(attendu, importer(Xls.lirePremiereFeuille(ressource("carnet-geodis.xls"))))
    }

    @Test
    fun `un fichier sans en-tete GEODIS ou qui n'est pas un xls est refuse`() {
        // Rows without the expected header are refused by analyser itself with Xls.FormatInvalide,
        // the same exception the xls reader throws.
        assertFailsWith<Xls.FormatInvalide> { importer(listOf(listOf("Nom", "Ville"), listOf("A", "B"))) }
        // CSV bytes handed to the xls reader are refused as well.
        assertFailsWith<Xls.FormatInvalide> { Xls.lirePremiereFeuille(ressource("carnet-geodis.csv")) }
    }
}
