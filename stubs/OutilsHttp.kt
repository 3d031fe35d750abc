/*
 * Outils communs aux serveurs de remplacement de stubs/ : lecture du corps d'une
 * requête com.sun.net.httpserver, réponses JSON ou texte, décodage des segments de chemin et
 * lecture tolérante des champs d'un JsonObject (plusieurs noms possibles pour un même champ).
 * Ne remplace rien par lui-même.
 */
package com.quaneza.expexpress.stubs

import com.sun.net.httpserver.HttpExchange
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import java.net.URLDecoder

/** Lecture et écriture JSON des remplaçants : clés inconnues tolérées. */
internal val jsonSimule = Json { ignoreUnknownKeys = true; isLenient = true }

/** Corps brut de la requête, octet pour octet. */
internal fun HttpExchange.corps(): ByteArray = requestBody.use { it.readBytes() }

/** Répond [texte] avec le [statut] et le type donnés ; 204 part sans corps. */
internal fun HttpExchange.repondre(statut: Int, texte: String, type: String = "application/json; charset=utf-8") {
    repondreOctets(statut, texte.toByteArray(Charsets.UTF_8), type)
}

internal fun HttpExchange.repondreOctets(statut: Int, octets: ByteArray, type: String) {
    if (statut == 204) {
        sendResponseHeaders(204, -1)
        close()
        return
    }
    responseHeaders.set("Content-Type", type)
    sendResponseHeaders(statut, octets.size.toLong())
    responseBody.use { it.write(octets) }
}

internal fun HttpExchange.repondreJson(statut: Int, element: JsonElement) = repondre(statut, element.toString())

/** Segments du chemin, chacun décodé (un `%2F` reste dans son segment). */
internal fun HttpExchange.segments(): List<String> =
    requestURI.rawPath.split('/').filter { it.isNotEmpty() }
        .map { URLDecoder.decode(it.replace("+", "%2B"), Charsets.UTF_8) }

/** Paramètres d'une chaîne `a=1&b=2` (requête ou formulaire). */
internal fun parametres(brut: String?): Map<String, String> =
    brut.orEmpty().split('&').filter { it.isNotEmpty() }.associate { p ->
        val (cle, valeur) = (p.split('=', limit = 2) + "").take(2)
        URLDecoder.decode(cle, Charsets.UTF_8) to URLDecoder.decode(valeur, Charsets.UTF_8)
    }

/** Premier champ présent (non nul) parmi [noms]. */
internal fun JsonObject.champ(vararg noms: String): JsonElement? =
    noms.firstNotNullOfOrNull { n -> this[n]?.takeUnless { it is JsonNull } }

/** Texte du premier champ présent, ou null ; les nombres et booléens sont rendus en texte. */
internal fun JsonObject.texte(vararg noms: String): String? = (champ(*noms) as? JsonPrimitive)?.content

/** Texte du premier champ présent, blanc compris comme absent. */
internal fun JsonObject.texteNonVide(vararg noms: String): String? = texte(*noms)?.trim()?.takeIf { it.isNotEmpty() }

internal fun JsonObject.booleen(vararg noms: String): Boolean? = (champ(*noms) as? JsonPrimitive)?.booleanOrNull

internal fun JsonObject.entier(vararg noms: String): Int? = (champ(*noms) as? JsonPrimitive)?.let { it.intOrNull ?: it.doubleOrNull?.toInt() }

internal fun JsonObject.decimal(vararg noms: String): Double? = (champ(*noms) as? JsonPrimitive)?.doubleOrNull

internal fun JsonObject.objet(vararg noms: String): JsonObject? = champ(*noms) as? JsonObject

internal fun JsonObject.tableau(vararg noms: String): JsonArray? = champ(*noms) as? JsonArray

/** Objet `{"message": …}` des erreurs. */
internal fun messageJson(texte: String) = JsonObject(mapOf("message" to JsonPrimitive(texte)))

/** Échappement HTML minimal pour les pages servies. */
internal fun html(texte: String?): String = texte.orEmpty()
    .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
