/*
 * Wraps the GEODIS JSON web services in suspend functions that each post one request to a service
 * path and return a typed answer. Every public method goes through call, which checks the
 * identifier and API key, serializes the body, signs it in the X-GEODIS-Service header and unwraps
 * the Reponse envelope. Shipment services go through shipment first, which picks the shipment key,
 * strips empty strings and treats a non-null msgErreur as a failure. Settings are read from the
 * supplier on every call, so edited parameters apply without rebuilding the client. Service-level
 * failures surface as GeodisException, and non-2xx answers are also written to the store.
 */
package com.quaneza.expexpress.geodis

import com.quaneza.expexpress.data.Settings
import com.quaneza.expexpress.writeStore
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.content.TextContent
import io.ktor.http.isSuccess
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlin.time.Clock

/**
 * Client des web services GEODIS (API JSON).
 *
 * Les deux familles d'URL (`zoomclient` et `shipment`) utilisent la même signature SHA-256
 * mais avec deux clés API distinctes.
 */
class GeodisClient(private val settings: () -> Settings) {

    /**
     * One HttpClient is shared by every call made through this instance.
     */
    private val http = HttpClient {
        // On gère nous-mêmes les statuts non-2xx pour remonter le message GEODIS
        expectSuccess = false
        install(HttpTimeout) {
            // A whole request may take sixty seconds and connecting fifteen; a timeout is thrown
            // from the post and is not turned into a GeodisException.
            requestTimeoutMillis = 60_000
            connectTimeoutMillis = 15_000
        }
    }

    // --- Expéditions (famille « shipment ») ---------------------------------

    suspend fun enregistrerEnvois(req: EnregistrementEnvois): RetourOperationEnvois =
        shipment("api/wsclient/enregistrement-envois", req, EnregistrementEnvois.serializer())

    suspend fun validerEnvois(req: ValidationEnvois): RetourOperationEnvois =
        shipment("api/wsclient/validation-envois", req, ValidationEnvois.serializer())

    suspend fun supprimerEnvois(req: SuppressionEnvois): RetourOperationEnvois =
        shipment("api/wsclient/suppression-envois", req, SuppressionEnvois.serializer())

    suspend fun imprimerEtiquettes(req: ImpressionEtiquettes): RetourOperationEnvois =
        shipment("api/wsclient/impression-etiquettes", req, ImpressionEtiquettes.serializer())

    // --- Consultation (famille « zoomclient ») -------------------------------

    suspend fun rechercherEnvois(filtre: FiltreRechercheEnvois): List<EnvoiSimple> =
        call("api/zoomclient/recherche-envois", settings().cleApiZoom, filtre,
            FiltreRechercheEnvois.serializer(), ListSerializer(EnvoiSimple.serializer())).orEmpty()

    /**
     * A successful envelope with no contenu means nothing matched, so null becomes an error naming
     * the tracking number, whereas rechercherEnvois turns null into an empty list.
     */
    suspend fun rechercherEnvoi(noSuivi: String): EnvoiDetail =
        call("api/zoomclient/recherche-envoi", settings().cleApiZoom,
            FiltreRechercheEnvoi(noSuivi), FiltreRechercheEnvoi.serializer(),
            EnvoiDetail.serializer()) ?: throw GeodisException("Envoi $noSuivi introuvable")

    // ------------------------------------------------------------------------

    private suspend fun <Req> shipment(
        service: String,
        body: Req,
        reqSerializer: KSerializer<Req>,
    ): RetourOperationEnvois {
        // A successful envelope without contenu cannot yield an operation result, so it is
        // reported as an empty response.
        val r = call(service, settings().cleApiShipment, body, reqSerializer,
            RetourOperationEnvois.serializer(), sansChampsVides = true)
            ?: throw GeodisException("Réponse vide du service $service")
        // The operation result can carry its own error even when the envelope says ok; its
        // toString becomes the exception message.
        r.msgErreur?.let { throw GeodisException(it.toString()) }
        return r
    }

    /**
     * Appelle un service GEODIS. Avec [sansChampsVides], les propriétés de type chaîne vide
     * sont retirées du JSON envoyé.
     */
    private suspend fun <Req, Res> call(
        service: String,
        cleApi: String,
        body: Req,
        reqSerializer: KSerializer<Req>,
        resSerializer: KSerializer<Res>,
        sansChampsVides: Boolean = false,
    ): Res? {
        // Settings are taken once so the identifier and base URL stay consistent for this whole
        // request.
        val s = settings()
        if (s.identifiant.isBlank() || cleApi.isBlank()) {
            throw GeodisException("Identifiant ou clé API manquant : complétez les paramètres.")
        }
        val brut = geodisJson.encodeToJsonElement(reqSerializer, body)
        // Example: {"a":"","b":{"c":""},"d":0} is sent as {"b":{},"d":0}; null and non-string
        // values are kept.
        val element = if (sansChampsVides) sansTexteVide(brut) else brut
        // This exact string is both signed and sent as the body; serializing it again in between
        // could change the bytes and break the signature.
        val json = element.toString()

        // The header value is identifier;timestamp;language;signature, with the timestamp taken
        // from the current clock.
        val header = serviceHeader(cleApi, s.identifiant, LANGUE, service, json)
        // La propriété JVM expexpress.geodis.url, si elle est donnée, remplace la base de l'environnement.
        val response = http.post("${System.getProperty("expexpress.geodis.url") ?: s.environnement.baseUrl}/$service") {
            header("X-GEODIS-Service", header)
            header("Accept", "*/*")
            setBody(TextContent(json, ContentType.Application.Json))
        }
        val texte = response.bodyAsText()
        if (!response.status.isSuccess()) {
            println("GEODIS HTTP ${response.status.value} sur $service\nRequête : $json\nRéponse : $texte")
            // The last failure overwrites the same store key, keeping the sent request as parsed
            // JSON and the raw response text.
            writeStore("dernier-echec-geodis", buildJsonObject {
                put("service", service)
                put("statut", response.status.value)
                put("requete", geodisJson.parseToJsonElement(json))
                put("reponse", texte)
            }.toString())
            // The message quotes at most 1000 characters of the response.
            throw GeodisException("HTTP ${response.status.value} sur $service : ${texte.take(1000)}")
        }
        return try {
            val enveloppe = geodisJson.decodeFromString(Reponse.serializer(resSerializer), texte)
            // When ok is false, codeErreur and texteErreur are joined with " - ", falling back to
            // a generic message when both are null.
            if (enveloppe.ok) enveloppe.contenu
            else throw GeodisException(
                listOfNotNull(enveloppe.codeErreur, enveloppe.texteErreur)
                    .joinToString(" - ").ifBlank { "Échec de l'appel $service" }
            )
        } catch (e: GeodisException) {
            // Rethrown so the envelope's own error is not replaced by the unreadable-response
            // message below.
            throw e
        } catch (e: Exception) {
            // Any decoding failure reports up to 300 characters of the response text.
            throw GeodisException("Réponse illisible du service $service : ${texte.take(300)}")
        }
    }

    companion object {
        const val LANGUE = "fr"

        /**
         * Retire récursivement les propriétés de type chaîne vide d'un arbre JSON
         * (objets, tableaux). Les autres valeurs sont conservées telles quelles.
         */
        fun sansTexteVide(e: JsonElement): JsonElement = when (e) {
            is JsonObject -> JsonObject(
                e.filterValues { !(it is JsonPrimitive && it.isString && it.content.isEmpty()) }
                 .mapValues { (_, v) -> sansTexteVide(v) }
            )
            is JsonArray -> JsonArray(e.map { v -> sansTexteVide(v) })
            else -> e
        }

        /**
         * En-tête de service GEODIS.
         *
         * `signature = Sha256.hex( cleApi ; identifiant ; timestamp ; langue ; service ; json )`.
         */
        fun serviceHeader(
            cleApi: String,
            identifiant: String,
            langue: String,
            service: String,
            json: String,
            timestamp: Long = Clock.System.now().toEpochMilliseconds(),
        ): String {
            // Fields are joined with semicolons in this fixed order; changing the order, the
            // separator or any field changes the signature.
            val signature = Sha256.hex(
                "$cleApi;$identifiant;$timestamp;$langue;$service;$json"
            )
            // The API key itself is not sent; it only enters the signature.
            return "$identifiant;$timestamp;$langue;$signature"
        }
    }
}
