/*
 * Remplaçant des web services GEODIS (espace client, API JSON) appelés par GeodisClient :
 * POST {base}/api/wsclient/enregistrement-envois, validation-envois, suppression-envois,
 * impression-etiquettes (clé « shipment ») et {base}/api/zoomclient/recherche-envois,
 * recherche-envoi (clé « zoom »), réponses dans l'enveloppe {ok, codeErreur, texteErreur, contenu}.
 * L'en-tête X-GEODIS-Service est vérifié (identifiant connu, signature SHA-256 recalculée sur le
 * corps reçu tel quel avec la clé de la famille). Les envois reçus sont gardés en mémoire,
 * numérotés, validés, supprimés, recherchés ; étiquettes, bordereaux, page de suivi et preuve de
 * livraison sont construits à partir de leurs données (DocumentsSimules.kt).
 * Chemin en plus : POST /simulation/evenement {noSuivi, libelle, centre} ajoute un événement de
 * suivi (ex. « Livré ») ; la page de suivi /suivi/{noSuivi} propose les mêmes boutons.
 *
 * Lancement : GeodisSimule.main(hôte, port, identifiant, clé shipment, clé zoom, codeSa, codeClient).
 */
package com.quaneza.expexpress.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64

private val ISO = DateTimeFormatter.ISO_LOCAL_DATE
private val FRS = DateTimeFormatter.ofPattern("dd/MM/yyyy")
private val HEURE = DateTimeFormatter.ofPattern("HH:mm")

/** Date `AAAA-MM-JJ` ou `JJ/MM/AAAA`, null si illisible. */
internal fun lireDate(s: String?): LocalDate? {
    val t = s?.trim().orEmpty()
    return runCatching { LocalDate.parse(t, ISO) }.recoverCatching { LocalDate.parse(t, FRS) }.getOrNull()
}

internal fun dateFrs(s: String): String = lireDate(s)?.format(FRS) ?: s

/** Même règle que le programme : « livré(e) » en début de mot, jamais avec « non ». */
internal fun estLivre(libelle: String): Boolean =
    Regex("\\blivr[ée]", RegexOption.IGNORE_CASE).containsMatchIn(libelle) && !libelle.contains("non", ignoreCase = true)

internal fun libellePrestation(code: String): String = when (code.uppercase()) {
    "MES" -> "Messagerie"
    "CXI" -> "Express"
    "DIE" -> "Express International"
    "INP" -> "Messagerie Internationale"
    else -> "Prestation $code"
}

internal fun nomPays(code: String): String = mapOf(
    "FR" to "France", "BE" to "Belgique", "LU" to "Luxembourg", "CH" to "Suisse", "MC" to "Monaco",
    "DE" to "Allemagne", "ES" to "Espagne", "IT" to "Italie", "NL" to "Pays-Bas", "PT" to "Portugal",
    "GB" to "Royaume-Uni", "IE" to "Irlande", "AT" to "Autriche",
)[code.trim().uppercase()] ?: code

/** Un événement de suivi. */
internal class Evenement(
    val moment: LocalDateTime,
    val libelle: String,
    val libelleCourt: String,
    val centre: String,
    val infos: List<String> = emptyList(),
)

/** Un envoi reçu, tel qu'envoyé par le client, avec son numéro et son historique. */
internal class EnvoiStocke(val noSuivi: String, val noRecepisse: String, val envoi: JsonObject) {
    var valide = false
    val evenements = mutableListOf<Evenement>()

    val expediteur: JsonObject get() = envoi.objet("expediteur") ?: JsonObject(emptyMap())
    val destinataire: JsonObject get() = envoi.objet("destinataire") ?: JsonObject(emptyMap())
    val umgs: List<JsonObject> get() = envoi.tableau("listUmgs").orEmpty().filterIsInstance<JsonObject>()
    val codeProduit: String get() = envoi.texte("codeProduit").orEmpty()
    val dateDepart: LocalDate get() = lireDate(envoi.texte("dateDepartEnlevement")) ?: LocalDate.now()
    private fun unites(u: JsonObject) = maxOf(1, u.entier("quantite") ?: 1)
    val nbColis: Int get() = umgs.sumOf { unites(it) }
    val nbPalettes: Int get() = umgs.filter { it.booleen("palette") == true }.sumOf { unites(it) }
    val poids: Double?
        get() = envoi.decimal("poidsTotal")
            ?: umgs.sumOf { (it.decimal("poids") ?: 0.0) * unites(it) }.takeIf { it > 0.0 }
    val livraison: Evenement? get() = evenements.lastOrNull { estLivre(it.libelle) }
}

/**
 * Serveur GEODIS simulé pour un compte : [identifiant], clés [cleShipment] (famille wsclient) et
 * [cleZoom] (famille zoomclient), [codeSa] et [codeClient] acceptés.
 */
class GeodisSimule(
    val identifiant: String,
    val cleShipment: String,
    val cleZoom: String,
    val codeSa: String,
    val codeClient: String,
) {
    private var serveur: HttpServer? = null
    /**
     * Shipments are kept only in this map, so every shipment, with its numbers and events, is lost
     * when the process stops; the real GEODIS service keeps registered shipments on its own side.
     */
    private val envois = LinkedHashMap<String, EnvoiStocke>()
    // Numérotation partant de l'heure de démarrage : un redémarrage ne réutilise pas les numéros.
    private var compteur = System.currentTimeMillis() / 1000 % 10_000_000 * 100

    /** `http://hôte:port`, une fois démarré. */
    var adresse: String = ""
        private set

    /** Base à donner au programme (propriété `expexpress.geodis.url`). */
    val urlServices: String get() = "$adresse/services"

    /** Démarre sur [hote]:[port] (0 : un port libre) ; les requêtes sont traitées une à une. */
    fun demarrer(hote: String = "127.0.0.1", port: Int = 0): GeodisSimule {
        val s = HttpServer.create(InetSocketAddress(hote, port), 0)
        s.createContext("/services/") { ex -> garde(ex) { service(ex) } }
        s.createContext("/suivi/") { ex -> garde(ex) { pageSuivi(ex) } }
        s.createContext("/preuves/") { ex -> garde(ex) { preuve(ex) } }
        s.createContext("/simulation/evenement") { ex -> garde(ex) { simulerEvenement(ex) } }
        s.start()
        serveur = s
        adresse = "http://$hote:${s.address.port}"
        return this
    }

    fun arreter() {
        serveur?.stop(0)
        serveur = null
    }

    private fun garde(ex: HttpExchange, traitement: () -> Unit) {
        try {
            traitement()
        } catch (e: Exception) {
            System.err.println("GEODIS simulé : ${ex.requestMethod} ${ex.requestURI} : $e")
            runCatching { ex.repondreJson(500, enveloppe(false, "ERREUR", e.toString())) }
        } finally {
            ex.close()
        }
    }

    private fun enveloppe(ok: Boolean, code: String?, texte: String?, contenu: JsonElement = JsonNull) = buildJsonObject {
        put("ok", ok)
        put("codeErreur", code)
        put("texteErreur", texte)
        put("contenu", contenu)
    }

    // --- Transport et signature -------------------------------------------------

    private fun service(ex: HttpExchange) {
        val nom = ex.requestURI.path.removePrefix("/services/")
        val corps = ex.corps()
        val cle = when {
            nom.startsWith("api/wsclient/") -> cleShipment
            nom.startsWith("api/zoomclient/") -> cleZoom
            else -> return ex.repondreJson(404, enveloppe(false, "404", "Service inconnu : $nom"))
        }
        if (ex.requestMethod != "POST") return ex.repondreJson(405, enveloppe(false, "405", "POST attendu"))
        verifierSignature(ex.requestHeaders.getFirst("X-GEODIS-Service"), cle, nom, corps)
            ?.let { return ex.repondreJson(401, enveloppe(false, "AUTHENTIFICATION", it)) }
        val requete = runCatching { jsonSimule.parseToJsonElement(corps.toString(Charsets.UTF_8)) as JsonObject }
            .getOrElse { return ex.repondreJson(400, enveloppe(false, "REQUETE", "Corps JSON illisible : ${it.message}")) }
        val contenu = when (nom) {
            "api/wsclient/enregistrement-envois" -> enregistrer(requete)
            "api/wsclient/validation-envois" -> valider(requete)
            "api/wsclient/suppression-envois" -> supprimer(requete)
            "api/wsclient/impression-etiquettes" -> imprimer(requete)
            "api/zoomclient/recherche-envois" -> rechercher(requete)
            "api/zoomclient/recherche-envoi" -> detail(requete)
            else -> return ex.repondreJson(404, enveloppe(false, "404", "Service inconnu : $nom"))
        }
        ex.repondreJson(200, enveloppe(true, null, null, contenu))
    }

    /**
     * En-tête `identifiant;horodatage;langue;signature` avec
     * signature = hex(SHA-256(`clé;identifiant;horodatage;langue;service;corps`)) ; null si valable.
     */
    private fun verifierSignature(entete: String?, cle: String, service: String, corps: ByteArray): String? {
        val parties = entete?.split(';') ?: return "En-tête X-GEODIS-Service absent"
        if (parties.size != 4) return "En-tête X-GEODIS-Service mal formé"
        val (ident, horodatage, langue, signature) = parties
        if (ident != identifiant) return "Identifiant $ident inconnu"
        val sha = MessageDigest.getInstance("SHA-256")
        sha.update("$cle;$ident;$horodatage;$langue;$service;".toByteArray(Charsets.UTF_8))
        sha.update(corps)
        val attendue = sha.digest().joinToString("") { "%02x".format(it) }
        return if (attendue.equals(signature, ignoreCase = true)) null
        else "Signature invalide pour l'identifiant $ident sur $service"
    }

    // --- Famille wsclient ----------------------------------------------------------

    private fun message(texte: String) = messageJson(texte)

    private fun document(nom: String, type: String, octets: ByteArray) = buildJsonObject {
        put("nom", nom)
        put("type", type)
        put("contenu", Base64.getEncoder().encodeToString(octets))
    }

    /** Étiquettes des [liste] en un seul document, ou le message d'erreur. */
    private fun documentEtiquettes(liste: List<EnvoiStocke>, type: String, format: String?): Pair<JsonObject?, String?> {
        val (extension, octets) = etiquettes(liste, type, format)
            ?: return null to "Type d'étiquette $type inconnu (P, T, Z, Y, W ou E)"
        val nom = if (liste.size == 1) "etiquette-${liste[0].noSuivi}" else "etiquettes-${LocalDate.now()}-${liste.size}"
        return document("$nom.$extension", extension, octets) to null
    }

    private fun retourEnvoi(index: Int, e: EnvoiStocke?, envoi: JsonObject?, vararg erreurs: Pair<String, String?>) = buildJsonObject {
        put("index", index)
        (envoi ?: e?.envoi)?.let { source ->
            source.texte("reference1")?.let { put("reference1", it) }
            source.texte("dateDepartEnlevement")?.let { put("dateDepartEnlevement", it) }
            source.objet("destinataire")?.let { put("destinataire", it) }
        }
        e?.let {
            put("noRecepisse", it.noRecepisse)
            put("noSuivi", it.noSuivi)
            put("urlSuiviDestinataire", "$adresse/suivi/${it.noSuivi}")
        }
        erreurs.forEach { (cle, texte) -> if (texte != null) put(cle, message(texte)) }
    }

    private fun operation(
        aTraiter: Int,
        retours: List<JsonObject>,
        enregistres: Int = 0,
        valides: Int = 0,
        etiquetes: Int = 0,
        supprimes: Int = 0,
        docEtiquette: JsonObject? = null,
        docBordereau: JsonObject? = null,
        erreurEtiquette: String? = null,
        erreur: String? = null,
    ) = buildJsonObject {
        erreur?.let { put("msgErreur", message(it)) }
        put("nbEnvoisATraiter", aTraiter)
        put("nbEnvoisEnregistres", enregistres)
        put("nbEnvoisValides", valides)
        put("nbEnvoisEtiquetes", etiquetes)
        put("nbEnvoisSupprimes", supprimes)
        docEtiquette?.let { put("docEtiquette", it) }
        docBordereau?.let { put("docBordereau", it) }
        erreurEtiquette?.let { put("msgErreurEtiquette", message(it)) }
        put("listRetoursEnvois", JsonArray(retours))
    }

    /** Contrôle d'un envoi à enregistrer ; null s'il est complet. */
    private fun controler(envoi: JsonObject): String? {
        val manques = mutableListOf<String>()
        fun exige(valeur: String?, nom: String) { if (valeur.isNullOrBlank()) manques += "$nom obligatoire" }
        val sa = envoi.texteNonVide("codeSa")
        val client = envoi.texteNonVide("codeClient")
        exige(sa, "codeSa")
        exige(client, "codeClient")
        if (sa != null && sa != codeSa) manques += "codeSa $sa non autorisé pour l'identifiant $identifiant"
        if (client != null && client != codeClient) manques += "codeClient $client non autorisé pour l'identifiant $identifiant"
        exige(envoi.texte("codeProduit"), "codeProduit")
        val depart = envoi.texte("dateDepartEnlevement")
        exige(depart, "dateDepartEnlevement")
        if (!depart.isNullOrBlank() && lireDate(depart) == null) manques += "dateDepartEnlevement $depart invalide"
        for (role in listOf("expediteur", "destinataire")) {
            val tiers = envoi.objet(role)
            if (tiers == null) manques += "$role obligatoire"
            else listOf("nom", "adresse1", "codePostal", "ville").forEach { exige(tiers.texte(it), "$role.$it") }
        }
        val umgs = envoi.tableau("listUmgs")
        if (umgs.isNullOrEmpty()) manques += "Aucun colis (listUmgs vide)"
        umgs?.forEachIndexed { i, u ->
            if (((u as? JsonObject)?.entier("quantite") ?: 1) < 1) manques += "listUmgs[$i].quantite doit être au moins 1"
        }
        when (envoi.texte("optionLivraison")) {
            "BRT" -> exige(envoi.texte("codeSaBureauRestant"), "codeSaBureauRestant (retrait en agence)")
            "DSL" -> {
                val d = envoi.texte("dateLivraison")
                exige(d, "dateLivraison (livraison différée)")
                if (!d.isNullOrBlank() && lireDate(d) == null) manques += "dateLivraison $d invalide"
            }
        }
        if (envoi.booleen("sadLivToph") == true) {
            exige(envoi.texte("heureLivraison"), "heureLivraison (livraison Top H)")
        }
        return manques.takeIf { it.isNotEmpty() }?.joinToString(" ; ")
    }

    private fun nouvelEnvoi(envoi: JsonObject): EnvoiStocke {
        val n = ++compteur
        val e = EnvoiStocke("SI%010d".format(n), "%09d".format(n % 1_000_000_000), envoi)
        e.evenements += Evenement(LocalDateTime.now(), "Envoi enregistré, en attente de remise", "Enregistré",
            "Agence GEODIS $codeSa")
        envois[e.noSuivi] = e
        return e
    }

    private fun marquerValide(e: EnvoiStocke) {
        e.valide = true
        e.evenements += Evenement(LocalDateTime.now(), "Envoi pris en charge par GEODIS", "Pris en charge",
            "Agence GEODIS $codeSa")
    }

    private fun enregistrer(r: JsonObject): JsonObject {
        val liste = r.tableau("envois").orEmpty()
        if (liste.isEmpty()) return operation(0, emptyList(), erreur = "Aucun envoi à enregistrer")
        val valider = r.booleen("validationExpeditions") == true
        val retours = mutableListOf<JsonObject>()
        val crees = mutableListOf<EnvoiStocke>()
        liste.forEachIndexed { i, element ->
            val envoi = element as? JsonObject
            val erreur = if (envoi == null) "Envoi illisible" else controler(envoi)
            if (erreur != null) {
                retours += retourEnvoi(i, null, envoi, "msgErreurEnregistrement" to erreur)
            } else {
                val e = nouvelEnvoi(envoi!!)
                if (valider) marquerValide(e)
                crees += e
                retours += retourEnvoi(i, e, envoi)
            }
        }
        val (doc, erreurDoc) =
            if (r.booleen("documenterEnvois") == true && crees.isNotEmpty())
                documentEtiquettes(crees, r.texteNonVide("codeTypeEtiquette") ?: "P",
                    r.texte("formatImpression"))
            else null to null
        return operation(liste.size, retours, enregistres = crees.size, valides = if (valider) crees.size else 0,
            etiquetes = if (doc != null) crees.size else 0, docEtiquette = doc, erreurEtiquette = erreurDoc)
    }

    /** Numéros de suivi de la requête (`listNosSuivis`). */
    private fun numeros(r: JsonObject): List<String> =
        r.tableau("listNosSuivis").orEmpty().mapNotNull { (it as? JsonPrimitive)?.content?.trim() }

    private fun valider(r: JsonObject): JsonObject {
        val nos = numeros(r)
        val avecBordereau = r.booleen("editionBordereau") ?: true
        val valides = mutableListOf<EnvoiStocke>()
        val retours = nos.mapIndexed { i, no ->
            val e = envois[no]
            val erreur = when {
                e == null -> "Envoi $no inconnu"
                e.valide -> "Envoi $no déjà validé"
                else -> null
            }
            if (e != null && erreur == null) { marquerValide(e); valides += e }
            retourEnvoi(i, e, null, "msgErreurValidation" to erreur).let { if (e == null) it.avecNumero(no) else it }
        }
        val bordereau = valides.takeIf { avecBordereau && it.isNotEmpty() }?.let {
            document("bordereau-${LocalDate.now()}-${it.size}.pdf", "pdf", bordereau(it, codeSa, codeClient))
        }
        return operation(nos.size, retours, valides = valides.size, docBordereau = bordereau)
    }

    private fun JsonObject.avecNumero(no: String) = JsonObject(this + ("noSuivi" to JsonPrimitive(no)))

    private fun supprimer(r: JsonObject): JsonObject {
        val nos = numeros(r)
        var supprimes = 0
        val retours = nos.mapIndexed { i, no ->
            val e = envois[no]
            val erreur = when {
                e == null -> "Envoi $no inconnu"
                e.valide -> "Envoi $no déjà validé : suppression impossible"
                else -> null
            }
            if (erreur == null) { envois.remove(no); supprimes++ }
            retourEnvoi(i, e, null, "msgErreurSuppression" to erreur).let { if (e == null) it.avecNumero(no) else it }
        }
        return operation(nos.size, retours, supprimes = supprimes)
    }

    private fun imprimer(r: JsonObject): JsonObject {
        val nos = numeros(r)
        val trouves = nos.mapNotNull { envois[it] }
        val retours = nos.mapIndexed { i, no ->
            val e = envois[no]
            retourEnvoi(i, e, null, "msgErreurEtiquette" to if (e == null) "Envoi $no inconnu" else null)
                .let { if (e == null) it.avecNumero(no) else it }
        }
        if (trouves.isEmpty()) return operation(nos.size, retours, erreurEtiquette = "Aucun envoi imprimable")
        val (doc, erreur) = documentEtiquettes(trouves, r.texteNonVide("typeImpressionEtiquette") ?: "P",
            r.texte("formatEtiquette"))
        return operation(nos.size, retours, etiquetes = if (doc != null) trouves.size else 0, docEtiquette = doc,
            erreurEtiquette = erreur)
    }

    // --- Famille zoomclient --------------------------------------------------------

    private fun contient(valeur: String?, cherche: String?) =
        cherche.isNullOrBlank() || valeur.orEmpty().contains(cherche.trim(), ignoreCase = true)

    private fun rechercher(f: JsonObject): JsonArray {
        val debut = f.texteNonVide("dateDepartDebut")?.let { lireDate(it) }
        val fin = f.texteNonVide("dateDepartFin")?.let { lireDate(it) }
        val noSuivi = f.texteNonVide("noSuivi")
        val noRecepisse = f.texteNonVide("noRecepisse")
        return JsonArray(envois.values
            .filter { e ->
                (debut == null || !e.dateDepart.isBefore(debut)) &&
                    (fin == null || !e.dateDepart.isAfter(fin)) &&
                    (noSuivi == null || e.noSuivi == noSuivi) &&
                    (noRecepisse == null || e.noRecepisse == noRecepisse) &&
                    contient(e.envoi.texte("reference1"), f.texte("reference1")) &&
                    contient(e.destinataire.texte("nom"), f.texte("nomDest")) &&
                    contient(e.destinataire.texte("codePostal"), f.texte("codePostalDest"))
            }
            .sortedWith(compareByDescending<EnvoiStocke> { it.dateDepart }.thenByDescending { it.noSuivi })
            .map { envoiSimple(it) })
    }

    private fun envoiSimple(e: EnvoiStocke) = buildJsonObject {
        val dernier = e.evenements.last()
        put("noSuivi", e.noSuivi)
        put("noRecepisse", e.noRecepisse)
        e.envoi.texte("reference1")?.let { put("reference1", it) }
        put("libellePrestation", libellePrestation(e.codeProduit))
        put("dateDepart", e.dateDepart.format(ISO))
        put("dateDepartFrs", e.dateDepart.format(FRS))
        put("nomDest", e.destinataire.texte("nom"))
        put("codePostalDest", e.destinataire.texte("codePostal"))
        put("villeDest", e.destinataire.texte("ville"))
        put("nbColis", e.nbColis)
        e.poids?.let { put("poids", it) }
        put("libelleEtat", dernier.libelle)
        put("dateEtatFrs", dernier.moment.format(FRS))
        e.livraison?.let { put("dateLivraisonFrs", it.moment.format(FRS)) }
        put("urlSuiviDestinataire", "$adresse/suivi/${e.noSuivi}")
    }

    private fun tiersZoom(t: JsonObject) = buildJsonObject {
        listOf("nom", "adresse1", "adresse2", "codePostal", "ville").forEach { c -> t.texte(c)?.let { put(c, it) } }
        put("pays", buildJsonObject { put("libelle", nomPays(t.texte("codePays") ?: "FR")) })
    }

    /** Étapes de la frise : la position courante suit le dernier événement reconnu. */
    private fun timeline(e: EnvoiStocke): JsonObject {
        val etapes = listOf("Enregistré", "Pris en charge", "En transit", "En cours de livraison", "Livré")
        val courante = when {
            e.livraison != null -> 4
            e.evenements.any { it.libelle.contains("en cours de livraison", ignoreCase = true) } -> 3
            e.valide && e.evenements.size > 2 -> 2
            e.valide -> 1
            else -> 0
        }
        return buildJsonObject {
            put("positionCourante", courante)
            put("listTimesteps", buildJsonArray {
                etapes.forEachIndexed { i, l ->
                    add(buildJsonObject { put("position", i); put("libelle", l); put("actif", i <= courante) })
                }
            })
        }
    }

    private fun detail(r: JsonObject): JsonElement {
        val e = envois[r.texte("noSuivi")?.trim()] ?: return JsonNull
        val livraison = e.livraison
        val prevue = e.envoi.texte("dateLivraison")?.let { lireDate(it) }
            ?: generateSequence(e.dateDepart.plusDays(1)) { it.plusDays(1) }
                .first { it.dayOfWeek != DayOfWeek.SATURDAY && it.dayOfWeek != DayOfWeek.SUNDAY }
        return buildJsonObject {
            put("noSuivi", e.noSuivi)
            put("noRecepisse", e.noRecepisse)
            put("dateDepartFrs", e.dateDepart.format(FRS))
            put("prestationCommerciale", buildJsonObject {
                put("codeProduit", e.codeProduit)
                put("libelle", libellePrestation(e.codeProduit))
            })
            put("expediteur", tiersZoom(e.expediteur))
            put("destinataire", tiersZoom(e.destinataire))
            e.envoi.texte("reference1")?.let { put("reference1", it) }
            e.envoi.texte("reference2")?.let { put("reference2", it) }
            put("dateLivraisonPrevueFrs", (livraison?.moment?.toLocalDate() ?: prevue).format(FRS))
            put("libelleLivraison", if (livraison != null) "Livré le" else "Livraison prévue")
            put("nbColis", e.nbColis)
            put("nbPalettes", e.nbPalettes)
            e.poids?.let { put("poids", it) }
            e.envoi.texte("natureMarchandise")?.let { put("natureMarchandises", it) }
            e.envoi.texte("instructionLivraison")?.let { put("instructionsLivraison1", it) }
            put("listSuivis", buildJsonArray {
                e.evenements.asReversed().forEach { ev ->
                    add(buildJsonObject {
                        put("dateSuivi", ev.moment.toLocalDate().format(ISO))
                        put("dateSuiviFrs", ev.moment.format(FRS))
                        put("heureSuivi", ev.moment.format(HEURE))
                        put("heureSuiviFrs", ev.moment.format(HEURE))
                        put("libelleSuivi", ev.libelle)
                        put("libelleCourtSuivi", ev.libelleCourt)
                        put("libelleCentre", ev.centre)
                        put("listInformationsComplementaires", JsonArray(ev.infos.map { JsonPrimitive(it) }))
                    })
                }
            })
            put("timeline", timeline(e))
            put("urlSuiviDestinataire", "$adresse/suivi/${e.noSuivi}")
            put("listImagesRecepEmarge", buildJsonArray {
                livraison?.let {
                    add(buildJsonObject {
                        put("typeImage", "POD")
                        put("urlAcces", "$adresse/preuves/${e.noSuivi}.svg")
                        put("dateSituationJustificationFrs", it.moment.format(FRS))
                    })
                }
            })
        }
    }

    // --- Pages servies et simulation ---------------------------------------------------

    private fun preuve(ex: HttpExchange) {
        val e = envois[ex.segments().lastOrNull()?.removeSuffix(".svg")]
        val livraison = e?.livraison ?: return ex.repondre(404, "Aucune preuve de livraison", "text/plain; charset=utf-8")
        ex.repondre(200, preuveLivraison(e, livraison), "image/svg+xml; charset=utf-8")
    }

    private fun pageSuivi(ex: HttpExchange) {
        val e = envois[ex.segments().lastOrNull()]
            ?: return ex.repondre(404, "<p>Envoi inconnu</p>", "text/html; charset=utf-8")
        val choix = listOf("En cours d'acheminement", "Arrivé en agence de livraison", "En cours de livraison",
            "Livré", "Destinataire absent - avis de passage")
        val page = buildString {
            append("<!doctype html><html lang=\"fr\"><meta charset=\"utf-8\"><title>Suivi ${e.noSuivi}</title>")
            append("<body style=\"font-family:sans-serif;max-width:720px;margin:2em auto\">")
            append("<h1>Envoi ${html(e.noSuivi)}</h1><p>Récépissé ${html(e.noRecepisse)} · départ ${e.dateDepart.format(FRS)} · ")
            append("${html(e.destinataire.texte("nom"))}, ${html(e.destinataire.texte("codePostal"))} ${html(e.destinataire.texte("ville"))}</p>")
            append("<table border=\"1\" cellpadding=\"4\" style=\"border-collapse:collapse\"><tr><th>Date</th><th>Heure</th><th>Événement</th><th>Centre</th></tr>")
            e.evenements.asReversed().forEach {
                append("<tr><td>${it.moment.format(FRS)}</td><td>${it.moment.format(HEURE)}</td><td>${html(it.libelle)}</td><td>${html(it.centre)}</td></tr>")
            }
            append("</table>")
            e.livraison?.let { append("<p><a href=\"/preuves/${e.noSuivi}.svg\">Preuve de livraison</a></p>") }
            append("<h2>Simulation</h2>")
            if (!e.valide) append("<p>Envoi pas encore validé : aucun événement possible.</p>")
            else choix.forEach { l ->
                append("<form method=\"post\" action=\"/simulation/evenement\" style=\"display:inline\">")
                append("<input type=\"hidden\" name=\"noSuivi\" value=\"${html(e.noSuivi)}\">")
                append("<button name=\"libelle\" value=\"${html(l)}\">${html(l)}</button></form> ")
            }
            append("</body></html>")
        }
        ex.repondre(200, page, "text/html; charset=utf-8")
    }

    /** Ajoute un événement de suivi : corps JSON `{noSuivi, libelle, libelleCourt?, centre?, info?}` ou formulaire. */
    private fun simulerEvenement(ex: HttpExchange) {
        if (ex.requestMethod != "POST") return ex.repondreJson(405, messageJson("POST attendu"))
        val texte = ex.corps().toString(Charsets.UTF_8)
        val formulaire = ex.requestHeaders.getFirst("Content-Type").orEmpty().startsWith("application/x-www-form-urlencoded")
        val champs = if (formulaire) parametres(texte)
        else runCatching { (jsonSimule.parseToJsonElement(texte) as JsonObject).let { o -> o.keys.associateWith { o.texte(it).orEmpty() } } }
            .getOrElse { return ex.repondreJson(400, messageJson("Corps JSON illisible")) }
        val e = envois[champs["noSuivi"]?.trim()]
            ?: return ex.repondreJson(404, messageJson("Envoi ${champs["noSuivi"]} inconnu"))
        val libelle = champs["libelle"]?.trim().takeUnless { it.isNullOrEmpty() }
            ?: return ex.repondreJson(400, messageJson("libelle obligatoire"))
        if (!e.valide) return ex.repondreJson(409, messageJson("Envoi ${e.noSuivi} pas encore validé"))
        val centre = champs["centre"]?.trim().takeUnless { it.isNullOrEmpty() }
            ?: "Agence de ${e.destinataire.texte("ville").orEmpty()}"
        // Apart from the two events added at registration and validation, this call is the only
        // source of tracking events here, whether it comes from a JSON request or a button on the
        // tracking page; the real GEODIS service records events as the parcels are actually
        // handled.
        e.evenements += Evenement(LocalDateTime.now(), libelle, champs["libelleCourt"]?.trim().takeUnless { it.isNullOrEmpty() } ?: libelle,
            centre, listOfNotNull(champs["info"]?.takeIf { it.isNotBlank() }))
        if (formulaire) {
            ex.responseHeaders.set("Location", "/suivi/${e.noSuivi}")
            ex.repondre(303, "")
        } else ex.repondreJson(200, envoiSimple(e))
    }

    companion object {
        /** Arguments : hôte port identifiant cléShipment cléZoom codeSa codeClient. */
        @JvmStatic
        fun main(args: Array<String>) {
            if (args.size != 7) {
                System.err.println("Usage : GeodisSimule <hôte> <port> <identifiant> <clé shipment> <clé zoom> <codeSa> <codeClient>")
                kotlin.system.exitProcess(2)
            }
            val serveur = GeodisSimule(args[2], args[3], args[4], args[5], args[6]).demarrer(args[0], args[1].toInt())
            println("Web services GEODIS simulés sur ${serveur.urlServices}")
            println("Programme : -Dexpexpress.geodis.url=${serveur.urlServices}")
            println("Événement de suivi : POST ${serveur.adresse}/simulation/evenement {\"noSuivi\": …, \"libelle\": \"Livré\"}")
            Thread.currentThread().join()
        }
    }
}
