/*
 * GeodisClient face au remplaçant des web services GEODIS (stubs/GeodisSimule.kt), démarré dans le
 * processus ; le client est construit comme dans le programme, avec un fournisseur de Settings,
 * et pointé sur le remplaçant par la propriété expexpress.geodis.url.
 */
package com.quaneza.expexpress.geodis

import com.quaneza.expexpress.data.Settings
import com.quaneza.expexpress.data.TypeEtiquette
import com.quaneza.expexpress.data.dateIso
import com.quaneza.expexpress.stubs.GeodisSimule
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class GeodisClientTest {
    companion object {
        /**
         * The identifiant, keys, codeSa and codeClient given to the simulator match the settings
         * below, so calls are accepted until a test changes them.
         */
        private val geodis = GeodisSimule("ID-TEST", "cle-shipment", "cle-zoom", "012345", "C0042")

        @JvmStatic @BeforeAll
        fun demarrer() {
            geodis.demarrer()
            // urlServices is read only after demarrer, and the property it goes into is cleared
            // along with the server after the last test.
            System.setProperty("expexpress.geodis.url", geodis.urlServices)
        }

        @JvmStatic @AfterAll
        fun arreter() {
            geodis.arreter()
            System.clearProperty("expexpress.geodis.url")
        }
    }

    /**
     * The client reads settings through its lambda at each call, so a test reassigning it changes
     * the calls that follow; JUnit's default new instance per test keeps that change out of the
     * other tests.
     */
    private var settings = Settings(
        identifiant = "ID-TEST", cleApiShipment = "cle-shipment", cleApiZoom = "cle-zoom",
        codeSa = "012345", codeClient = "C0042",
    )
    private val client = GeodisClient { settings }

    /**
     * colis sets the quantity of the single Umg, weight 4.5; sender and destination are fixed and
     * only the recipient's name varies.
     */
    private fun envoi(nomDest: String, colis: Int = 1) = EnvoiShipment(
        codeSa = settings.codeSa, codeClient = settings.codeClient, codeProduit = "MES",
        reference1 = "CMD-$nomDest",
        expediteur = Tiers(nom = "Atelier Sud", adresse1 = "3 rue du Port", codePostal = "34000", ville = "Montpellier"),
        dateDepartEnlevement = dateIso(),
        destinataire = Tiers(nom = nomDest, adresse1 = "12 avenue Foch", codePostal = "69006", ville = "Lyon"),
        listUmgs = listOf(Umg(quantite = colis, poids = 4.5)),
    )

    /** Enregistre un envoi comme creerEnvoi : étiquette au type des réglages, validé ou non. */
    private fun enregistrer(e: EnvoiShipment, valider: Boolean = false, etiquette: Boolean = false): String = runBlocking {
        val retour = client.enregistrerEnvois(EnregistrementEnvois(
            documenterEnvois = etiquette,
            codeTypeEtiquette = settings.typeEtiquette.code.takeIf { etiquette },
            formatImpression = settings.formatEtiquette.takeIf { etiquette },
            etiquetteAZT = valider, validationExpeditions = valider, envois = listOf(e),
        ))
        // single() fails unless exactly one result comes back, and the number is returned only
        // when no registration error is reported.
        val cree = retour.listRetoursEnvois.single()
        assertNull(cree.msgErreurEnregistrement)
        cree.noSuivi!!
    }

    /**
     * Document content is base64; the MIME decoder also tolerates line breaks in it.
     */
    private fun Document.octets(): ByteArray = Base64.getMimeDecoder().decode(contenu)

    @Test
    fun `enregistrement avec étiquette ZPL, validation, suppression refusée ensuite`() = runBlocking<Unit> {
        settings = settings.copy(typeEtiquette = TypeEtiquette.ZPL_200)
        // Positional arguments: a label is requested, type "Z", format "1", and neither AZT label
        // nor validation.
        val retour = client.enregistrerEnvois(EnregistrementEnvois(true, "Z", "1", false, false, listOf(envoi("Dupont", colis = 2))))
        val cree = retour.listRetoursEnvois.single()
        val no = cree.noSuivi!!
        assertTrue(cree.urlSuiviDestinataire!!.endsWith(no))
        val doc = retour.docEtiquette!!
        assertEquals("zpl", doc.type)
        val zpl = doc.octets().decodeToString()
        // Two parcels give two ^XA blocks, one label each.
        assertEquals(2, Regex("\\^XA").findAll(zpl).count())
        assertTrue("Dupont" in zpl && no in zpl)

        val validation = client.validerEnvois(ValidationEnvois(true, listOf(no)))
        assertEquals(1, validation.nbEnvoisValides)
        assertTrue(validation.docBordereau!!.octets().decodeToString().startsWith("%PDF"))
        // Validating the same number a second time reports an error on that envoi.
        assertNotNull(client.validerEnvois(ValidationEnvois(true, listOf(no))).listRetoursEnvois.single().msgErreurValidation)

        val suppression = client.supprimerEnvois(SuppressionEnvois(listOf(no)))
        assertEquals(0, suppression.nbEnvoisSupprimes)
        // toString() turns a null message into "null", so the check fails rather than throwing
        // when no message is given.
        assertTrue("déjà validé" in suppression.listRetoursEnvois.single().msgErreurSuppression.toString())
    }

    @Test
    fun `un envoi non validé se supprime et n'est plus trouvé`() = runBlocking<Unit> {
        val no = enregistrer(envoi("Éphémère"))
        assertEquals(1, client.supprimerEnvois(SuppressionEnvois(listOf(no))).nbEnvoisSupprimes)
        // After deletion a search by number finds nothing and the detail lookup throws with this
        // message.
        assertEquals(emptyList(), client.rechercherEnvois(FiltreRechercheEnvois(noSuivi = no)))
        val e = assertFailsWith<GeodisException> { client.rechercherEnvoi(no) }
        assertEquals("Envoi $no introuvable", e.message)
    }

    @Test
    fun `impression des étiquettes PDF, un numéro inconnu est signalé`() = runBlocking<Unit> {
        val nos = listOf(enregistrer(envoi("Bernard", colis = 2)), enregistrer(envoi("Petit")))
        val retour = client.imprimerEtiquettes(ImpressionEtiquettes("P", "1", nos + "INCONNU"))
        val pdf = retour.docEtiquette!!.octets().toString(Charsets.ISO_8859_1)
        assertTrue(pdf.startsWith("%PDF"))
        // In PDF syntax /Count is the page total: 2 + 1 parcels give three pages.
        assertTrue("/Count 3 " in pdf)
        assertEquals(listOf(null, null), retour.listRetoursEnvois.take(2).map { it.msgErreurEtiquette })
        // The unknown number gets its own error while the two valid ones print.
        assertNotNull(retour.listRetoursEnvois[2].msgErreurEtiquette)
        val aucune = client.imprimerEtiquettes(ImpressionEtiquettes("P", "1", listOf("INCONNU")))
        // With only an unknown number there is no document and the error is given at top level.
        assertNull(aucune.docEtiquette)
        assertNotNull(aucune.msgErreurEtiquette)
    }

    @Test
    fun `recherche par filtre, détail avec suivi et preuve de livraison`() = runBlocking<Unit> {
        val no = enregistrer(envoi("Garnier Frères"), valider = true)
        enregistrer(envoi("Lefèvre"))
        // The name filter is trimmed and ignores case; Lefèvre, registered today too, is left out
        // by name.
        val trouves = client.rechercherEnvois(FiltreRechercheEnvois(dateIso(-7), dateIso(), nomDest = " garnier "))
        assertEquals(listOf(no), trouves.map { it.noSuivi })
        // A range ending yesterday excludes envois departing today.
        assertEquals(emptyList(), client.rechercherEnvois(FiltreRechercheEnvois(dateIso(-7), dateIso(-1), nomDest = "Garnier")))

        val detail = client.rechercherEnvoi(no)
        assertEquals("Garnier Frères", detail.destinataire?.nom)
        assertEquals("Pris en charge", detail.listSuivis.first().libelleCourtSuivi)
        assertEquals(1, detail.timeline?.positionCourante)
        assertNull(detail.urlPreuveLivraison)

        // The delivery event is posted straight to the simulator, outside the client, to change
        // what the next lookup returns.
        val livre = HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI("${geodis.adresse}/simulation/evenement"))
                .POST(HttpRequest.BodyPublishers.ofString("""{"noSuivi":"$no","libelle":"Livré"}""")).build(),
            HttpResponse.BodyHandlers.ofString(),
        )
        assertEquals(200, livre.statusCode())
        val apres = client.rechercherEnvoi(no)
        // The new event now comes first in listSuivis, and a proof-of-delivery URL appears on the
        // simulator's address.
        assertEquals("Livré", apres.listSuivis.first().libelleSuivi)
        assertTrue(apres.urlPreuveLivraison!!.startsWith(geodis.adresse))
    }

    @Test
    fun `une clé erronée donne l'erreur HTTP du service, une clé absente est signalée avant l'appel`() = runBlocking<Unit> {
        settings = settings.copy(cleApiZoom = "mauvaise-cle")
        val e = assertFailsWith<GeodisException> { client.rechercherEnvois(FiltreRechercheEnvois()) }
        // The error message is "HTTP", the status and the path, then the service's body, here
        // holding "Signature invalide".
        assertTrue(e.message!!.startsWith("HTTP 401 sur api/zoomclient/recherche-envois : "), e.message)
        assertTrue("Signature invalide" in e.message!!)
        // A key made only of a space counts as missing and gives this message instead of an HTTP
        // error.
        settings = settings.copy(cleApiShipment = " ")
        val manque = assertFailsWith<GeodisException> { client.supprimerEnvois(SuppressionEnvois(listOf("X"))) }
        assertEquals("Identifiant ou clé API manquant : complétez les paramètres.", manque.message)
    }
}
