/*
 * CarnetPartage face au remplaçant du carnet d'adresses partagé (stubs/CarnetSimule.kt), démarré
 * dans le processus ; le client lit ses réglages urlCarnet et cleCarnet comme dans le programme.
 */
package com.quaneza.expexpress.data

import com.quaneza.expexpress.geodis.Tiers
import com.quaneza.expexpress.stubs.CarnetSimule
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class CarnetPartageTest {
    companion object {
        /**
         * One server serves every test of the class and is stopped once after all of them, so
         * contacts and envois written by one test remain for the others.
         */
        private val serveur = CarnetSimule("cle-carnet").demarrer()

        @JvmStatic @AfterAll
        fun arreter() = serveur.arreter()
    }

    // Espaces et barre finale comme un utilisateur peut les saisir.
    private val carnet = CarnetPartage { Settings(urlCarnet = " ${serveur.adresse}/ ", cleCarnet = " cle-carnet ") }

    /**
     * Copies of this recipient with another name, street or postcode serve as the second contact
     * and as the new address.
     */
    private val lyon = Tiers(nom = "Dupont", adresse1 = "12 avenue Foch", codePostal = "69006", ville = "Lyon")

    @Test
    fun `contacts enregistrés, importés, utilisés et supprimés`() = runBlocking<Unit> {
        val dupont = Contact(id = "dupont lyon-é", libelle = "Dupont (Lyon)", adresse = lyon)
        assertEquals(dupont, carnet.enregistrer(dupont))
        val martin = Contact(id = "martin", adresse = lyon.copy(nom = "Martin"))
        // Un identifiant déjà présent n'est pas réimporté.
        assertEquals(1, carnet.importer(listOf(dupont.copy(libelle = "doublon"), martin)))

        val nouvelle = lyon.copy(adresse1 = "4 quai Saint-Vincent", codePostal = "69001")
        val utilise = carnet.utiliser(dupont.id, nouvelle)
        assertEquals(1, utilise.nbUtilisations)
        assertEquals(nouvelle, utilise.adresse)
        assertTrue(utilise.derniereUtilisation > 0)

        carnet.supprimer(martin.id)
        // Only dupont is left once martin is deleted, and it equals the value returned by
        // utiliser, so the list carries the new address and the updated counters.
        assertEquals(listOf(utilise), carnet.lister())
    }

    @Test
    fun `envois partagés aller-retour`() = runBlocking<Unit> {
        val ancien = EnvoiLocal(noSuivi = "SI1", dateDepart = dateIso(-3), codeProduit = "MES", destinataire = lyon,
            nbColis = 2, poids = 9.0, creeLe = 1_000L, creePar = "POSTE-1")
        val recent = ancien.copy(noSuivi = "SI2", dateDepart = dateIso(), valide = true, dernierStatut = "Livré")
        assertEquals(ancien, carnet.enregistrerEnvoi(ancien))
        // ancien is already on the server after enregistrerEnvoi, so of the two imported only
        // recent is counted.
        assertEquals(1, carnet.importerEnvois(listOf(ancien, recent)))
        // A lower bound a year back keeps both envois, and they come back with the later departure
        // date first.
        assertEquals(listOf(recent, ancien), carnet.listerEnvois(dateIso(-365)))
        carnet.supprimerEnvoi("SI1")
        assertEquals(listOf(recent), carnet.listerEnvois(dateIso(-365)))
    }

    @Test
    fun `une clé erronée est refusée avec le message du serveur`() = runBlocking<Unit> {
        // A second client on the same server with another key; its very first call is refused.
        val intrus = CarnetPartage { Settings(urlCarnet = serveur.adresse, cleCarnet = "autre") }
        val e = assertFailsWith<CarnetPartageException> { intrus.lister() }
        // The message is the server's own text after the prefix "Serveur partagé : ".
        assertEquals("Serveur partagé : Clé d'API refusée", e.message)
    }
}
