/*
 * Remplaçant du serveur de carnet d'adresses partagé appelé par CarnetPartage (réglages urlCarnet et
 * cleCarnet) : contacts (/api/contacts, /api/contacts/{id}, /api/contacts/{id}/utilisation) et
 * historique partagé des envois (/api/envois?depuis=, /api/envois/{noSuivi}). Authentification
 * `Authorization: Bearer {clé}`, erreurs `{"message": …}` avec un statut non-2xx. Contacts et envois
 * sont gardés en mémoire tels que reçus (JSON), sans clé ajoutée hormis le compteur d'utilisations.
 *
 * Lancement : CarnetSimule.main(hôte, port, clé).
 */
package com.quaneza.expexpress.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.net.InetSocketAddress
import java.time.LocalDate
import java.time.ZoneOffset

/** Carnet partagé simulé, protégé par la clé [cle]. */
class CarnetSimule(val cle: String) {
    private var serveur: HttpServer? = null
    private val contacts = LinkedHashMap<String, JsonObject>()
    /** Envois par numéro de suivi, avec leur jour de dernière modification. */
    private val envois = LinkedHashMap<String, Pair<JsonObject, LocalDate>>()

    /** `http://hôte:port` (réglage urlCarnet), une fois démarré. */
    var adresse: String = ""
        private set

    /** Démarre sur [hote]:[port] (0 : un port libre) ; les requêtes sont traitées une à une. */
    fun demarrer(hote: String = "127.0.0.1", port: Int = 0): CarnetSimule {
        val s = HttpServer.create(InetSocketAddress(hote, port), 0)
        s.createContext("/") { ex ->
            try {
                traiter(ex)
            } catch (e: RefusCarnet) {
                ex.repondreJson(e.statut, messageJson(e.message!!))
            } catch (e: Exception) {
                System.err.println("Carnet simulé : ${ex.requestMethod} ${ex.requestURI} : $e")
                runCatching { ex.repondreJson(500, messageJson(e.toString())) }
            } finally {
                ex.close()
            }
        }
        s.start()
        serveur = s
        adresse = "http://$hote:${s.address.port}"
        return this
    }

    fun arreter() {
        serveur?.stop(0)
        serveur = null
    }

    private class RefusCarnet(val statut: Int, message: String) : Exception(message)

    private fun corpsJson(ex: HttpExchange): JsonElement =
        runCatching { jsonSimule.parseToJsonElement(ex.corps().toString(Charsets.UTF_8)) }
            .getOrElse { throw RefusCarnet(400, "Corps JSON illisible") }

    private fun objet(ex: HttpExchange) = corpsJson(ex) as? JsonObject ?: throw RefusCarnet(400, "Objet JSON attendu")

    private fun liste(ex: HttpExchange) =
        (corpsJson(ex) as? JsonArray)?.map { it as? JsonObject ?: throw RefusCarnet(400, "Liste d'objets attendue") }
            ?: throw RefusCarnet(400, "Liste JSON attendue")

    /** Le champ [nom] de [o] doit exister et, si [attendu] est donné, lui être égal. */
    private fun cleDe(o: JsonObject, nom: String, attendu: String? = null): String {
        val valeur = o.texteNonVide(nom) ?: throw RefusCarnet(400, "$nom obligatoire")
        if (attendu != null && valeur != attendu) throw RefusCarnet(400, "$nom $valeur différent de celui de l'adresse ($attendu)")
        return valeur
    }

    private fun traiter(ex: HttpExchange) {
        if (ex.requestHeaders.getFirst("Authorization")?.trim() != "Bearer $cle") throw RefusCarnet(401, "Clé d'API refusée")
        val s = ex.segments()
        if (s.size < 2 || s[0] != "api") throw RefusCarnet(404, "Chemin inconnu : ${ex.requestURI.path}")
        val route = "${ex.requestMethod} ${s[1]}" + when (s.size) {
            2 -> ""
            3 -> "/{}"
            else -> "/{}/" + s.drop(3).joinToString("/")
        }
        when (route) {
            "GET contacts" -> ex.repondreJson(200, JsonArray(contacts.values.toList()))
            "POST contacts" -> {
                val ajoutes = liste(ex).count { c -> contacts.putIfAbsent(cleDe(c, "id"), c) == null }
                ex.repondreJson(200, JsonObject(mapOf("ajoutes" to JsonPrimitive(ajoutes))))
            }
            "PUT contacts/{}" -> {
                val c = objet(ex)
                contacts[cleDe(c, "id", s[2])] = c
                ex.repondreJson(200, c)
            }
            "DELETE contacts/{}" -> { contacts.remove(s[2]); ex.repondre(204, "") }
            "POST contacts/{}/utilisation" -> {
                val adresseUtilisee = objet(ex).objet("adresse") ?: throw RefusCarnet(400, "adresse obligatoire")
                val c = contacts[s[2]] ?: throw RefusCarnet(404, "Contact ${s[2]} inconnu")
                val maj = JsonObject(c + mapOf(
                    "nbUtilisations" to JsonPrimitive((c.entier("nbUtilisations") ?: 0) + 1),
                    "derniereUtilisation" to JsonPrimitive(System.currentTimeMillis()),
                    "adresse" to adresseUtilisee,
                ))
                contacts[s[2]] = maj
                ex.repondreJson(200, maj)
            }
            "GET envois" -> {
                val depuis = parametres(ex.requestURI.rawQuery)["depuis"]?.let { lireDate(it) ?: throw RefusCarnet(400, "depuis invalide : $it") }
                    ?: LocalDate.MIN
                val retenus = envois.values
                    .filter { (e, modifie) -> !modifie.isBefore(depuis) || lireDate(e.texte("dateDepart"))?.isBefore(depuis) == false }
                    .map { it.first }
                    .sortedWith(compareByDescending<JsonObject> { it.texte("dateDepart").orEmpty() }
                        .thenByDescending { it.decimal("creeLe") ?: 0.0 })
                ex.repondreJson(200, JsonArray(retenus))
            }
            "POST envois" -> {
                val jour = LocalDate.now(ZoneOffset.UTC)
                val ajoutes = liste(ex).count { e -> envois.putIfAbsent(cleDe(e, "noSuivi"), e to jour) == null }
                ex.repondreJson(200, JsonObject(mapOf("ajoutes" to JsonPrimitive(ajoutes))))
            }
            "PUT envois/{}" -> {
                val e = objet(ex)
                envois[cleDe(e, "noSuivi", s[2])] = e to LocalDate.now(ZoneOffset.UTC)
                ex.repondreJson(200, e)
            }
            "DELETE envois/{}" -> { envois.remove(s[2]); ex.repondre(204, "") }
            else -> throw RefusCarnet(404, "Chemin inconnu : ${ex.requestMethod} ${ex.requestURI.path}")
        }
    }

    companion object {
        /** Arguments : hôte port clé. */
        @JvmStatic
        fun main(args: Array<String>) {
            if (args.size != 3) {
                System.err.println("Usage : CarnetSimule <hôte> <port> <clé>")
                kotlin.system.exitProcess(2)
            }
            val serveur = CarnetSimule(args[2]).demarrer(args[0], args[1].toInt())
            println("Carnet d'adresses partagé simulé sur ${serveur.adresse} (réglages : URL ${serveur.adresse}, clé ${args[2]})")
            Thread.currentThread().join()
        }
    }
}
