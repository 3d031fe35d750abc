/*
 * Sends contact and shipment operations to a shared address-book server over HTTP, reading its
 * settings anew on every call. Each public method builds a path, optionally attaches a JSON body
 * through corps, and goes through appel. appel checks that the feature is enabled, joins the base
 * URL and the path, authenticates with a bearer key, and decodes the reply with the same Json
 * instance used for the request. A non-success response becomes a CarnetPartageException carrying
 * the server's "message" field, or the status code when that field is absent.
 */
package com.quaneza.expexpress.data

import com.quaneza.expexpress.geodis.Tiers
import com.quaneza.expexpress.geodis.geodisJson
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.content.TextContent
import io.ktor.http.encodeURLPathPart
import io.ktor.http.isSuccess
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Client du carnet d'adresses partagé, authentifié par clé d'API
 * (`Authorization: Bearer`).
 */
class CarnetPartage(
    private val settings: () -> Settings,
) {
    private val http = HttpClient {
        expectSuccess = false // on gère nous-mêmes pour restituer le message du serveur
        // A whole request may take at most 30 seconds, and opening the connection at most 10
        // seconds.
        install(HttpTimeout) {
            requestTimeoutMillis = 30_000
            connectTimeoutMillis = 10_000
        }
    }

    private val listeContacts = ListSerializer(Contact.serializer())
    private val listeEnvois = ListSerializer(EnvoiLocal.serializer())

    suspend fun lister(): List<Contact> =
        appel(HttpMethod.Get, CONTACTS, listeContacts)

    /** Crée ou remplace le contact. */
    suspend fun enregistrer(contact: Contact): Contact =
        appel(HttpMethod.Put, "$CONTACTS/${contact.id.encodeURLPathPart()}", Contact.serializer()) {
            corps(Contact.serializer(), contact)
        }

    /** Import en lot ; renvoie le nombre de contacts ajoutés. */
    suspend fun importer(contacts: List<Contact>): Int =
        appel(HttpMethod.Post, CONTACTS, ResultatImport.serializer()) {
            corps(listeContacts, contacts)
        }.ajoutes

    /** Signale une réutilisation du contact avec l'adresse donnée. */
    suspend fun utiliser(id: String, adresse: Tiers): Contact =
        appel(HttpMethod.Post, "$CONTACTS/${id.encodeURLPathPart()}/utilisation", Contact.serializer()) {
            corps(Utilisation.serializer(), Utilisation(adresse))
        }

    suspend fun supprimer(id: String) {
        // Passing a null serializer makes appel skip decoding and return Unit; the response body
        // is still read and checked for an error status.
        appel<Unit>(HttpMethod.Delete, "$CONTACTS/${id.encodeURLPathPart()}", null)
    }

    // --- Envois partagés ---

    /** Envois modifiés depuis le repère donné. */
    suspend fun listerEnvois(depuis: String): List<EnvoiLocal> =
        appel(HttpMethod.Get, "$ENVOIS?depuis=$depuis", listeEnvois)

    suspend fun enregistrerEnvoi(envoi: EnvoiLocal): EnvoiLocal =
        appel(HttpMethod.Put, "$ENVOIS/${envoi.noSuivi.encodeURLPathPart()}", EnvoiLocal.serializer()) {
            corps(EnvoiLocal.serializer(), envoi)
        }

    suspend fun importerEnvois(envois: List<EnvoiLocal>): Int =
        appel(HttpMethod.Post, ENVOIS, ResultatImport.serializer()) {
            corps(listeEnvois, envois)
        }.ajoutes

    suspend fun supprimerEnvoi(noSuivi: String) {
        appel<Unit>(HttpMethod.Delete, "$ENVOIS/${noSuivi.encodeURLPathPart()}", null)
    }

    /**
     * The body is serialized with geodisJson into a JSON TextContent, so requests and decoded
     * responses share one Json configuration.
     */
    private fun <T> HttpRequestBuilder.corps(serializer: KSerializer<T>, valeur: T) {
        setBody(TextContent(geodisJson.encodeToString(serializer, valeur), ContentType.Application.Json))
    }

    private suspend fun <T> appel(
        methode: HttpMethod,
        chemin: String,
        serializer: KSerializer<T>?,
        preparer: HttpRequestBuilder.() -> Unit = {},
    ): T {
        // Settings are read on each call, so a changed URL, key or toggle applies to the next
        // request without rebuilding the client.
        val s = settings()
        if (!s.carnetPartage) {
            throw CarnetPartageException("Carnet d'adresses non configuré : renseignez l'API dans les paramètres")
        }
        val url = s.urlCarnet.trim().trimEnd('/') + chemin
        val reponse = http.request(url) {
            method = methode
            bearerAuth(s.cleCarnet.trim())
            preparer()
        }
        val texte = reponse.bodyAsText()
        if (!reponse.status.isSuccess()) {
            // Message rédigé par le serveur ; à défaut, le code HTTP.
            val message = runCatching {
                geodisJson.decodeFromString(JsonObject.serializer(), texte)["message"]?.jsonPrimitive?.content
            }.getOrNull()
            throw CarnetPartageException("Serveur partagé : ${message ?: "HTTP ${reponse.status.value}"}")
        }
        // Only supprimer and supprimerEnvoi pass a null serializer, and both call with T as Unit.
        @Suppress("UNCHECKED_CAST")
        return if (serializer == null) Unit as T else geodisJson.decodeFromString(serializer, texte)
    }

    /**
     * These paths are appended to the configured base URL in appel.
     */
    private companion object {
        const val CONTACTS = "/api/contacts"
        const val ENVOIS = "/api/envois"
    }
}

@Serializable
private data class ResultatImport(val ajoutes: Int)

@Serializable
private data class Utilisation(
    val adresse: Tiers
)
