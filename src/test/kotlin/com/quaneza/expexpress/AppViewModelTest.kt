/*
 * Le modèle de vue, par lequel passe chaque tâche du programme, face aux remplaçants (stubs/) :
 * web services GEODIS, carnet partagé et imprimante réseau, démarrés dans le processus pour
 * chaque test, avec un dossier de données vidé. Le dispatcher principal est un
 * StandardTestDispatcher mené par le fil du test (runCurrent), comme le fil Swing du programme :
 * le code du modèle n'y tourne jamais en parallèle, et la minuterie avance en temps virtuel.
 */
package com.quaneza.expexpress

import androidx.lifecycle.viewModelScope
import com.quaneza.expexpress.data.CarnetPartage
import com.quaneza.expexpress.data.Contact
import com.quaneza.expexpress.data.LocalStore
import com.quaneza.expexpress.data.Settings
import com.quaneza.expexpress.data.TypeEtiquette
import com.quaneza.expexpress.data.dateIso
import com.quaneza.expexpress.geodis.FiltreRechercheEnvois
import com.quaneza.expexpress.geodis.Tiers
import com.quaneza.expexpress.stubs.CarnetSimule
import com.quaneza.expexpress.stubs.GeodisSimule
import com.quaneza.expexpress.stubs.ImprimanteSimulee
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * Each test gets a view model through modele(), which saves the settings and lets the startup work
 * run before the test acts. The model's coroutines run only on the test thread, when it calls
 * runCurrent or advanceTimeBy on planificateur. The stubs answer on their own server threads. That
 * is why waits poll on a real-time deadline instead of counting virtual time.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class AppViewModelTest {

    /**
     * Both folders are computed once, from the same environment variables and properties the code
     * under test reads. demarrer can then empty the exact places the model writes to.
     */
    private companion object {
        /**
         * The property is set in the companion's initialiser, so it is already in place when the
         * first test instance builds a view model.
         */
        init {
            // Ni écran ni barre système : les documents sont seulement enregistrés.
            System.setProperty("java.awt.headless", "true")
        }

        /** Le dossier de données de Platform_jvm (APPDATA, sinon user.home). */
        val donnees: File = System.getenv("APPDATA")?.let { File(it, "ExpExpress") }
            ?: File(System.getProperty("user.home"), ".expexpress")

        /** Le dossier où handleDocument range les documents. */
        val documents: File = File(System.getProperty("user.home")).let { home ->
            File(File(home, "Documents").takeIf { it.isDirectory } ?: home, "Exp Express")
        }
    }

    /**
     * One scheduler for the whole test instance. The Main dispatcher installed in demarrer is
     * bound to it, so virtual time, including the reminder timer, moves only when the test
     * advances it.
     */
    private val planificateur = TestCoroutineScheduler()
    /**
     * These credentials are the same values reglages() puts in Settings. The stub accepts the
     * model's requests, and changing cleApiZoom later gives the 401 checked in the Zoom test.
     */
    private val geodis = GeodisSimule("ID-TEST", "cle-shipment", "cle-zoom", "012345", "C0042")
    /**
     * The key matches cleCarnet in reglages(). Stopping this stub makes both the shared address
     * book and the shared history unreachable, as the two "injoignable" tests show.
     */
    private val carnet = CarnetSimule("cle-carnet")
    /**
     * The printer stub writes each job it receives into a fresh temporary folder, and its travaux
     * list grows as jobs arrive.
     */
    private val imprimante = ImprimanteSimulee(Files.createTempDirectory("imprimante").toFile())
    /**
     * Every model built by modele() is recorded here, so that arreter can cancel its scope even
     * when a test fails partway through.
     */
    private val modeles = mutableListOf<AppViewModel>()

    @BeforeEach
    fun demarrer() {
        // Les dossiers sont vidés : seulement ceux de test que fixe le pom (target/home).
        check(File(System.getProperty("user.home")).absolutePath.endsWith("target${File.separator}home")) {
            "user.home doit être le dossier de test du pom (target/home)"
        }
        // Every coroutine dispatched to Main from here on is queued on planificateur. It runs only
        // when the test calls runCurrent or advanceTimeBy.
        Dispatchers.setMain(StandardTestDispatcher(planificateur))
        donnees.mkdirs()
        // Only the contents are removed, so the data folder itself still exists. The documents
        // folder is deleted outright and recreated empty.
        donnees.listFiles()?.forEach { it.deleteRecursively() }
        documents.deleteRecursively()
        documents.mkdirs()
        geodis.demarrer()
        carnet.demarrer()
        // Port 0 lets the system pick a free port, which the tests read back through
        // imprimante.port when they build the printer address.
        imprimante.demarrer(port = 0)
        System.setProperty("expexpress.geodis.url", geodis.urlServices)
    }

    @AfterEach
    fun arreter() {
        // Scopes are cancelled before the Main dispatcher is reset, so no queued model coroutine
        // carries over into the next test.
        modeles.forEach { it.viewModelScope.cancel() }
        Dispatchers.resetMain()
        System.clearProperty("expexpress.geodis.url")
        geodis.arreter()
        carnet.arreter()
        imprimante.arreter()
    }

    // ---- Outils ---------------------------------------------------------------------

    private fun reglages() = Settings(
        identifiant = "ID-TEST", cleApiShipment = "cle-shipment", cleApiZoom = "cle-zoom",
        codeSa = "012345", codeClient = "C0042",
        urlCarnet = carnet.adresse, cleCarnet = "cle-carnet", heureRappel = "",
    )

    /** Un modèle de vue qui démarre sur les réglages donnés, comme au lancement du programme. */
    private fun modele(s: Settings = reglages()): AppViewModel {
        // The settings are written before construction because the new model starts from what
        // LocalStore holds. Reusing a saved Settings therefore behaves like a restart.
        LocalStore.saveSettings(s)
        // calme lets the work launched at construction run to completion before the caller starts
        // its own actions.
        return AppViewModel().also { modeles += it; calme() }
    }

    /** Fait tourner le fil principal jusqu'à ce que [condition] tienne (15 s au plus). */
    private fun attendre(quoi: String, condition: () -> Boolean) {
        // The deadline uses wall-clock time, not virtual time, because the awaited change usually
        // depends on a stub answering on another thread.
        val limite = System.currentTimeMillis() + 15_000
        while (true) {
            // runCurrent runs only tasks due at the current virtual time. Delayed work such as the
            // reminder never fires here; it needs advanceTimeBy.
            planificateur.runCurrent()
            if (condition()) return
            // When the deadline passes, check throws IllegalStateException, and the message names
            // what was being awaited.
            check(System.currentTimeMillis() < limite) { "Délai dépassé : $quoi" }
            // The short real sleep leaves time for the stub threads to reply between two drains of
            // the scheduler.
            Thread.sleep(10)
        }
    }

    /** Laisse finir ce qui est en cours (réponses des remplaçants comprises). */
    private fun calme() {
        // This makes 20 rounds of running due tasks and sleeping 10 ms, so at least 200 ms of real
        // time. It checks no condition; it only gives pending replies and follow-up coroutines a
        // chance to finish.
        repeat(20) { planificateur.runCurrent(); Thread.sleep(10) }
    }

    /**
     * The task is over once occupe falls back to false. calme then lets the work that follows it
     * run, such as the address-book update.
     */
    private fun AppViewModel.finir() = attendre("fin de tâche") { !occupe }.also { calme() }

    /**
     * The values produce checkable results. Two parcels of "4,5" (decimal comma) give 9.0 kg in
     * all. reference1 "CMD-<name>" is what the search test filters on.
     */
    private fun formulaire(nomDest: String, valider: Boolean = false) = NouvelEnvoiForm(
        expediteur = Tiers(nom = "Atelier Sud", adresse1 = "3 rue du Port", codePostal = "34000", ville = "Montpellier"),
        destinataire = Tiers(nom = nomDest, adresse1 = "12 avenue Foch", codePostal = "69006", ville = "Lyon",
            email = "dest@exemple.fr"),
        codeProduit = "MES",
        reference1 = "CMD-$nomDest",
        colis = listOf(LigneColis(quantite = "2", poids = "4,5")),
        valider = valider,
    )

    /** Crée un envoi par le formulaire et renvoie son numéro de suivi. */
    private fun AppViewModel.creer(nomDest: String, valider: Boolean = false): String {
        // Assigning form replaces the whole form state, so nothing is kept from a previous
        // shipment.
        form = formulaire(nomDest, valider)
        creerEnvoi()
        finir()
        // succes is cleared after reading, so the next creer cannot pick up this shipment's
        // number. The model's message becomes the failure text when no shipment was created.
        return assertNotNull(succes?.noSuivi, message).also { succes = null }
    }

    private fun evenementSuivi(noSuivi: String, libelle: String) {
        // This targets the stub's simulation route on geodis.adresse, not the service URL the
        // model uses. It adds a tracking event as if the carrier had reported it.
        val reponse = HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI("${geodis.adresse}/simulation/evenement"))
                .POST(HttpRequest.BodyPublishers.ofString("""{"noSuivi":"$noSuivi","libelle":"$libelle"}""")).build(),
            HttpResponse.BodyHandlers.ofString(),
        )
        // Requiring 200 makes sure the event is recorded before the test asks the model to read
        // statuses.
        assertEquals(200, reponse.statusCode())
    }

    /**
     * single fails when no file or more than one file starts with the prefix, so each document
     * check expects exactly one match.
     */
    private fun document(prefixe: String) = documents.listFiles().orEmpty().single { it.name.startsWith(prefixe) }

    // ---- Nouvel envoi ---------------------------------------------------------------

    @Test
    fun `nouvel envoi enregistre chez GEODIS, etiquette enregistree, formulaire remis a zero`() {
        val vm = modele()
        vm.form = formulaire("Dupont")
        vm.creerEnvoi()
        vm.finir()

        val cree = assertNotNull(vm.succes, vm.message)
        val local = vm.envois.single()
        assertEquals(cree.noSuivi, local.noSuivi)
        assertEquals(2, local.nbColis)
        // 2 parcels × 4.5 kg = 9.0. This shows the comma in "4,5" was read as a decimal separator.
        assertEquals(9.0, local.poids)
        assertFalse(local.valide)
        assertEquals("Dupont", local.formulaire?.destinataire?.nom)
        assertTrue(document("etiquette-${cree.noSuivi}").readBytes().decodeToString().startsWith("%PDF"))
        // After success the form equals a fresh one, with any default sender pre-filled.
        assertEquals(vm.nouveauFormulaire(), vm.form)
        // Le destinataire est entré au carnet partagé.
        attendre("destinataire au carnet") { vm.contacts.any { it.adresse.nom == "Dupont" && it.nbUtilisations == 1 } }
    }

    @Test
    fun `etiquette ZPL envoyee a l'imprimante reseau`() {
        // ZPL_200 together with a network printer address sends the label to the printer stub. It
        // is not only stored as a PDF.
        val vm = modele(reglages().copy(typeEtiquette = TypeEtiquette.ZPL_200, imprimanteReseau = "127.0.0.1:${imprimante.port}"))
        vm.creer("Durand")
        // The job reaches the stub on its own thread, possibly after the task has ended, so the
        // test polls for it.
        attendre("travail d'impression") { imprimante.travaux.size == 1 }
        assertTrue(imprimante.travaux.single().readText().startsWith("^XA"))
        assertTrue(vm.message!!.contains("envoyée(s) à l'imprimante 127.0.0.1"), vm.message)
    }

    @Test
    fun `formulaire invalide donne les messages et n'envoie rien`() {
        val vm = modele()
        // The form is empty apart from the product and option DSL. Its empty delivery date
        // triggers the AAAA-MM-JJ message next to the missing-field messages.
        vm.form = NouvelEnvoiForm(codeProduit = "MES", optionLivraison = "DSL")
        vm.creerEnvoi()
        // calme is used instead of finir: validation fails before any busy state, and the
        // assertion below checks occupe is false.
        calme()
        val message = vm.message!!
        listOf("Nom de l'expéditeur obligatoire", "Adresse du destinataire obligatoire", "Poids obligatoire",
            "Date de livraison souhaitée au format AAAA-MM-JJ").forEach { assertTrue(message.contains(it), message) }
        assertFalse(vm.occupe)
        assertNull(vm.succes)
        assertTrue(vm.envois.isEmpty())
        // A search from yesterday to tomorrow finds nothing, which shows no shipment reached the
        // stub.
        vm.rechercher(FiltreRechercheEnvois(dateIso(-1), dateIso(1)))
        vm.finir()
        assertEquals(emptyList(), vm.resultatsRecherche)
    }

    @Test
    fun `modifier un envoi non valide le supprime et le reenregistre`() {
        val vm = modele()
        val ancien = vm.creer("Martin")
        // The chosen shipment is loaded into the form and the screen switches to NOUVEL_ENVOI. The
        // model remembers it in envoiEnModification.
        vm.modifierEnvoi(vm.envois.single())
        assertEquals(Ecran.NOUVEL_ENVOI, vm.ecran)
        assertEquals("Martin", vm.form.destinataire.nom)
        // Three parcels instead of two, so nbColis shows the resubmitted version is the one kept
        // locally.
        vm.form = vm.form.copy(colis = listOf(LigneColis(quantite = "3", poids = "2")))
        vm.creerEnvoi()
        vm.finir()

        val nouveau = assertNotNull(vm.succes?.noSuivi, vm.message)
        assertNotEquals(ancien, nouveau)
        assertTrue(vm.message!!.contains("remplace le $ancien"), vm.message)
        assertEquals(listOf(nouveau), vm.envois.map { it.noSuivi })
        assertEquals(3, vm.envois.single().nbColis)
        assertNull(vm.envoiEnModification)
        // Searching by the old number shows it was also removed on the stub side, not just from
        // the local list.
        vm.rechercher(FiltreRechercheEnvois(noSuivi = ancien))
        vm.finir()
        assertEquals(emptyList(), vm.resultatsRecherche)
    }

    @Test
    fun `un envoi valide ne se modifie pas`() {
        val vm = modele()
        // valider = true validates at creation, so the shipment can no longer be changed.
        vm.creer("Petit", valider = true)
        val envoi = vm.envois.single()
        assertTrue(envoi.valide)
        vm.modifierEnvoi(envoi)
        // The request is refused: nothing is loaded for editing, and only the message changes.
        assertNull(vm.envoiEnModification)
        assertEquals("L'envoi ${envoi.noSuivi} est validé : il ne peut plus être modifié.", vm.message)
    }

    // ---- Mes envois -----------------------------------------------------------------

    @Test
    fun `valider des envois les marque valides et ouvre le bordereau`() {
        val vm = modele()
        val no = vm.creer("Leroy")
        vm.validerEnvois(listOf(no))
        vm.finir()
        assertTrue(vm.envois.single().valide)
        assertTrue(vm.message!!.startsWith("1 envoi(s) validé(s)"), vm.message)
        // Validating produces one document whose name starts with "bordereau-". Its content is a
        // PDF.
        assertTrue(document("bordereau-").readBytes().decodeToString().startsWith("%PDF"))
    }

    @Test
    fun `valider un envoi deja valide rapporte l'anomalie`() {
        val vm = modele()
        val no = vm.creer("Roux", valider = true)
        vm.validerEnvois(listOf(no))
        vm.finir()
        // The exact message has a count of 0, then one warning line per rejected number, carrying
        // the stub's reason.
        assertEquals("0 envoi(s) validé(s)\n⚠ $no : Envoi $no déjà validé", vm.message)
    }

    @Test
    fun `imprimer les etiquettes des envois coches`() {
        val vm = modele()
        val a = vm.creer("Blanc")
        val b = vm.creer("Noir")
        documents.listFiles()?.forEach { it.delete() }
        // With imprimer = false, both labels go into one stored document instead of being printed.
        vm.imprimerEtiquettes(listOf(a, b), imprimer = false)
        vm.finir()
        assertTrue(document("etiquettes-").readBytes().decodeToString().startsWith("%PDF"))
        assertTrue(vm.message!!.startsWith("Document enregistré"), vm.message)
    }

    @Test
    fun `supprimer des envois, le valide reste, avec son anomalie`() {
        val vm = modele()
        val libre = vm.creer("Girard")
        val valide = vm.creer("Morel", valider = true)
        // One free and one validated shipment are deleted together. Only the free one goes, and
        // the validated one is reported as an anomaly.
        vm.supprimerEnvois(listOf(libre, valide))
        vm.finir()
        assertEquals(listOf(valide), vm.envois.map { it.noSuivi })
        assertTrue(vm.message!!.startsWith("1 envoi(s) supprimé(s)\n⚠ $valide : "), vm.message)
    }

    @Test
    fun `oublier un envoi le masque aussi a la synchronisation suivante`() {
        val vm = modele()
        val no = vm.creer("Fabre")
        // The test waits until nothing remains to share, so the shipment is in the shared history
        // before it is forgotten.
        attendre("envoi transmis") { LocalStore.loadEnvoisAPartager().isEmpty() }
        vm.oublierEnvoi(no)
        assertTrue(vm.envois.isEmpty())
        // The shared history still holds the shipment. The empty list after syncing shows the
        // local forget survives synchronisation without raising an error.
        vm.synchroniserEnvois()
        calme()
        assertTrue(vm.envois.isEmpty())
        assertNull(vm.erreurHistorique)
    }

    @Test
    fun `exporter les envois en CSV`() {
        val vm = modele()
        val no = vm.creer("Lambert")
        vm.exporterEnvois(vm.envois)
        vm.finir()
        // The CSV name carries today's date, and the file contains the shipment number.
        assertTrue(document("mes-envois-${dateIso()}").readText().contains(no))
        assertTrue(vm.message!!.endsWith("(1 envoi(s))"), vm.message)
    }

    @Test
    fun `actualiser les statuts reprend l'etat avance par GEODIS`() {
        val vm = modele()
        val no = vm.creer("Bonnet", valider = true)
        // A "Livré" event on the stub means GEODIS now reports delivery, and the refresh should
        // pick it up.
        evenementSuivi(no, "Livré")
        vm.actualiserStatuts(annoncer = true)
        // The status refresh signals its end through actualisationStatuts, not occupe, so the wait
        // is on that flag.
        attendre("actualisation") { !vm.actualisationStatuts }
        val envoi = vm.envois.single()
        assertEquals("Livré", envoi.dernierStatut)
        assertTrue(envoi.livre)
        assertEquals("1 statut(s) mis à jour dont 1 livraison(s)", vm.message)
    }

    // ---- Suivi ----------------------------------------------------------------------

    @Test
    fun `afficher le suivi remplit le detail, le plus recent d'abord, et le statut local`() {
        val vm = modele()
        val no = vm.creer("Garnier", valider = true)
        evenementSuivi(no, "En cours de livraison")
        vm.afficherSuivi(no)
        vm.finir()
        assertEquals(Ecran.SUIVI, vm.ecran)
        val detail = assertNotNull(vm.detailSuivi, vm.message)
        assertEquals(no, detail.noSuivi)
        // Order is newest first: the simulated event, then the two entries the stub produced when
        // the validated shipment was created.
        assertEquals(listOf("En cours de livraison", "Pris en charge", "Enregistré"), detail.listSuivis.map { it.libelleCourtSuivi })
        assertEquals("En cours de livraison", vm.envois.single().dernierStatut)
        vm.retour()
        assertNull(vm.detailSuivi)
    }

    @Test
    fun `un numero inconnu donne le message`() {
        val vm = modele()
        vm.afficherSuivi("XX0000000")
        vm.finir()
        assertNull(vm.detailSuivi)
        // The stub's error text comes through prefixed with "Erreur : ", and no detail is kept.
        assertEquals("Erreur : Envoi XX0000000 introuvable", vm.message)
    }

    @Test
    fun `rechercher remplit les resultats`() {
        val vm = modele()
        val no = vm.creer("Chevalier")
        vm.creer("Fontaine")
        // The window runs from yesterday to today. The lower-case fragment "cmd-cheval" matches
        // "CMD-Chevalier" only, so matching ignores case and accepts part of a reference.
        vm.rechercher(FiltreRechercheEnvois(dateIso(-1), dateIso(), reference1 = "cmd-cheval"))
        vm.finir()
        assertEquals(listOf(no), vm.resultatsRecherche?.map { it.noSuivi })
    }

    // ---- Carnet d'adresses ----------------------------------------------------------

    private fun contact(vm: AppViewModel, nom: String, ville: String = "Lyon") =
        Contact(id = vm.nouvelId(), adresse = Tiers(nom = nom, adresse1 = "1 rue Haute", codePostal = "69001", ville = ville))

    @Test
    fun `synchroniser le carnet rapatrie le carnet partage`() {
        // A separate client built on the same settings acts like another workstation writing
        // straight to the shared address book.
        val partage = CarnetPartage { reglages() }
        val vm = modele()
        // enregistrer runs under runBlocking on the test thread, outside the model's dispatcher,
        // so the entry exists before the model syncs.
        runBlocking { partage.enregistrer(contact(vm, "Mercier")) }
        vm.synchroniserCarnet(annoncer = true)
        attendre("carnet lu") { vm.contacts.isNotEmpty() }
        assertEquals(listOf("Mercier"), vm.contacts.map { it.adresse.nom })
        assertEquals("Carnet partagé connecté : 1 adresse(s)", vm.message)
        // The synced list is also saved locally, and this is the copy a later start shows if the
        // server cannot be reached.
        assertEquals(vm.contacts, LocalStore.loadContactsPartages())
    }

    @Test
    fun `enregistrer puis supprimer un contact, localement et sur le carnet partage`() {
        val partage = CarnetPartage { reglages() }
        val vm = modele()
        val c = contact(vm, "Dubois")
        vm.enregistrerContact(c)
        attendre("contact enregistré") { vm.contacts == listOf(c) }
        // The model's save reached the shared book, read back through the independent client.
        assertEquals(listOf(c), runBlocking { partage.lister() })
        vm.supprimerContact(c)
        attendre("contact supprimé") { vm.contacts.isEmpty() }
        assertEquals(emptyList(), runBlocking { partage.lister() })
    }

    @Test
    fun `l'expediteur par defaut est retenu et pre-remplit le formulaire`() {
        val vm = modele()
        val c = contact(vm, "Siège", ville = "Paris")
        vm.enregistrerContact(c)
        attendre("contact enregistré") { vm.contacts.isNotEmpty() }
        vm.definirExpediteurParDefaut(c)
        // Choosing the default sender updates the saved settings, the model's state and the form
        // right away. No wait is needed.
        assertEquals(c.id, LocalStore.loadSettings().expediteurParDefautId)
        assertEquals(c, vm.expediteurParDefaut)
        assertEquals(c.adresse, vm.form.expediteur)
        assertEquals(c.adresse, vm.nouveauFormulaire().expediteur)
        // Supprimer le contact efface aussi le réglage.
        vm.supprimerContact(c)
        // Deleting the contact is asynchronous, and clearing the default sender follows it, so the
        // test polls the settings.
        attendre("réglage effacé") { vm.settings.expediteurParDefautId == null }
    }

    @Test
    fun `importer un export GEODIS en CSV puis exporter le carnet`() {
        val vm = modele()
        val octets = javaClass.getResourceAsStream("/carnet-geodis.csv")!!.readBytes()
        // Analysing only builds a preview. One resource row is counted as a duplicate, and only
        // nouveaux are imported next.
        val apercu = assertNotNull(vm.analyserImport("carnet-geodis.csv", octets), vm.message)
        assertEquals(1, apercu.doublons)
        vm.importerContacts(apercu.nouveaux)
        vm.finir()
        assertEquals("${apercu.nouveaux.size} adresse(s) ajoutée(s) au carnet partagé", vm.message)
        assertEquals(apercu.nouveaux.map { it.id }.toSet(), vm.contacts.map { it.id }.toSet())
        // Le même fichier, analysé de nouveau, ne propose plus rien.
        assertEquals(0, vm.analyserImport("carnet-geodis.csv", octets)!!.nouveaux.size)

        // The export takes the sorted list. The CSV is then expected to hold the names from the
        // imported resource.
        vm.exporterContacts(vm.contactsTries)
        vm.finir()
        val csv = document("carnet-adresses-${dateIso()}").readText()
        assertTrue(csv.contains("Atelier Martin") && csv.contains("Brasserie Dupuis"), csv)
    }

    @Test
    fun `un fichier qui n'est pas un export GEODIS est refuse avec un message`() {
        val vm = modele()
        // The header lacks a "Code postal" column, so analysis returns null and explains why in
        // the message.
        assertNull(vm.analyserImport("adresses.csv", "Nom;Ville\nA;B\n".encodeToByteArray()))
        assertTrue(vm.message!!.startsWith("Colonnes « Nom » et « Code postal » introuvables"), vm.message)
    }

    @Test
    fun `carnet partage injoignable, la derniere liste reste et l'erreur est posee`() {
        val vm = modele()
        val c = contact(vm, "Robin")
        vm.enregistrerContact(c)
        attendre("contact enregistré") { vm.contacts.isNotEmpty() }
        // With the stub stopped, the next sync fails. The model keeps its last list and stores the
        // error in erreurCarnet.
        carnet.arreter()
        vm.synchroniserCarnet()
        attendre("erreur du carnet") { vm.erreurCarnet != null }
        assertTrue(vm.erreurCarnet!!.startsWith("Carnet partagé injoignable ("), vm.erreurCarnet)
        assertEquals(listOf(c), vm.contacts)
        // Au démarrage suivant, la dernière copie est affichée.
        assertEquals(listOf(c), modele(vm.settings).contacts)
    }

    // ---- Historique partagé ---------------------------------------------------------

    @Test
    fun `un envoi cree sur un poste est vu par un autre apres synchronisation`() {
        val poste1 = modele()
        val no = poste1.creer("Perrin")
        attendre("envoi transmis") { LocalStore.loadEnvoisAPartager().isEmpty() }
        // poste1 is stopped before its files are wiped, so it cannot write them again while poste2
        // starts.
        poste1.viewModelScope.cancel()
        // Un autre poste : ses propres fichiers, les mêmes réglages.
        donnees.listFiles()?.forEach { it.deleteRecursively() }
        // The second model starts on empty local files and can only learn about the shipment
        // through the shared history.
        val poste2 = modele()
        poste2.synchroniserEnvois()
        attendre("envoi partagé reçu") { poste2.envois.any { it.noSuivi == no } }
        assertEquals("Perrin", poste2.envois.single().destinataire.nom)
        assertNull(poste2.erreurHistorique)
    }

    @Test
    fun `historique partage injoignable, l'envoi attend et l'erreur est posee`() {
        val vm = modele()
        // Stopping the address-book stub makes the shared history unreachable too, so the new
        // shipment stays queued.
        carnet.arreter()
        val no = vm.creer("Vidal")
        attendre("erreur d'historique") { vm.erreurHistorique != null }
        assertTrue(vm.erreurHistorique!!.endsWith("1 envoi(s) seront transmis plus tard."), vm.erreurHistorique)
        // The shipment is both kept in the pending queue and shown locally. The error text counts
        // how many shipments are waiting.
        assertEquals(listOf(no), LocalStore.loadEnvoisAPartager().map { it.noSuivi })
        assertEquals(listOf(no), vm.envois.map { it.noSuivi })
    }

    // ---- Paramètres -----------------------------------------------------------------

    @Test
    fun `les parametres enregistres sont relus au demarrage suivant`() {
        val vm = modele()
        // Changing three fields at once checks that a string, a time and an enum all survive
        // saving.
        val nouveaux = vm.settings.copy(codeProduitDefaut = "CXI", heureRappel = "17:30", typeEtiquette = TypeEtiquette.ZPL_300)
        vm.enregistrerParametres(nouveaux)
        assertEquals("Paramètres enregistrés", vm.message)
        assertEquals(nouveaux, vm.settings)
        // A new model started from the saved settings ends up with the same values.
        assertEquals(nouveaux, modele(LocalStore.loadSettings()).settings)
    }

    @Test
    fun `tester la connexion Zoom, puis avec une mauvaise cle`() {
        val vm = modele()
        vm.creer("Faure")
        vm.testerConnexionZoom()
        vm.finir()
        // The Zoom check searches the last 7 days and reports the count: here, the one shipment
        // just created.
        assertEquals("Connexion Zoom OK – 1 envoi(s) sur les 7 derniers jours", vm.message)
        // Saving a wrong Zoom key makes the next check fail with the stub's HTTP 401.
        vm.enregistrerParametres(vm.settings.copy(cleApiZoom = "mauvaise"))
        vm.testerConnexionZoom()
        vm.finir()
        assertTrue(vm.message!!.startsWith("Erreur : HTTP 401 sur api/zoomclient/recherche-envois"), vm.message)
    }

    @Test
    fun `tester l'imprimante envoie une etiquette de test, ou dit qu'elle est injoignable`() {
        val vm = modele()
        // The settings are passed straight to testerImprimante without being saved, so the test
        // can check an address before keeping it.
        val s = vm.settings.copy(imprimanteReseau = "127.0.0.1:${imprimante.port}", typeEtiquette = TypeEtiquette.ZPL_200)
        vm.testerImprimante(s)
        vm.finir()
        assertEquals("Étiquette de test envoyée à 127.0.0.1", vm.message)
        attendre("étiquette de test") { imprimante.travaux.size == 1 }
        val zpl = imprimante.travaux.single().readText()
        assertTrue(zpl.startsWith("^XA") && zpl.contains("Test d'impression"), zpl)
        // Un port où rien n'écoute.
        val ferme = s.copy(imprimanteReseau = "127.0.0.1:${java.net.ServerSocket(0).use { it.localPort }}")
        vm.testerImprimante(ferme)
        vm.finir()
        assertTrue(vm.message!!.startsWith("Imprimante ${ferme.imprimanteReseau} injoignable"), vm.message)
        // The failed attempt added no job, so the count stays at the one test label.
        assertEquals(1, imprimante.travaux.size)
    }

    // ---- Rappel ---------------------------------------------------------------------

    @Test
    fun `le rappel signale les envois du jour a valider, une seule fois par jour`() {
        // A reminder time of 00:00 has always passed, whatever time the test runs.
        val vm = modele(reglages().copy(heureRappel = "00:00"))
        val no = vm.creer("Rey")
        assertTrue(vm.rappelValidation.isEmpty())
        // Moving virtual time just past 60 s lets the model's delayed check run. It lists the
        // day's shipments still to validate.
        planificateur.advanceTimeBy(60_001)
        calme()
        assertEquals(listOf(no), vm.rappelValidation.map { it.noSuivi })
        vm.rappelValidation = emptyList()
        // After the list is cleared by hand, another minute brings nothing back, because the
        // reminder has already fired today.
        planificateur.advanceTimeBy(60_000)
        calme()
        assertTrue(vm.rappelValidation.isEmpty())
    }
}
