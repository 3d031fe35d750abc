/*
 * Signature de l'en-tête X-GEODIS-Service et retrait des chaînes vides du JSON envoyé.
 */
package com.quaneza.expexpress.geodis

import kotlinx.serialization.json.JsonObject
import kotlin.test.Test
import kotlin.test.assertEquals

class GeodisClientSignatureTest {

    @Test
    fun `l'en-tete porte identifiant, horodatage, langue et le SHA-256 sans la cle`() {
        // The header joins identifiant, millisecond timestamp, language and a 64-hex-digit SHA-256
        // digest with ';', and the key itself does not appear in it.
        assertEquals(
            "id;1700000000000;fr;73243a300e1aeb0524fd4e036291e9cf6c5fbd2826a005f8ad530b7e3ec71901",
            GeodisClient.serviceHeader("cle", "id", "fr", "api/x", """{"a":1}""", 1_700_000_000_000),
        )
        // UTF-8 : la clé accentuée change la signature comme prévu.
        assertEquals(
            "8ec9e1ac312f8a0f32160471458ec6f5c40b4fed7e4f7c72b7151eb43d344af3",
            GeodisClient.serviceHeader("clé", "id", "fr", "api/x", """{"a":1}""", 1_700_000_000_000).substringAfterLast(';'),
        )
    }

    @Test
    fun `les chaines vides sont retirees a toute profondeur, le reste est garde`() {
        val brut = geodisJson.parseToJsonElement("""{"a":"","b":{"c":"","e":"x"},"d":0,"f":[{"g":""},""],"h":null,"i":" "}""")
        val attendu = geodisJson.parseToJsonElement("""{"b":{"e":"x"},"d":0,"f":[{},""],"h":null,"i":" "}""")
        // Empty strings go from objects at every depth and an object emptied this way stays as {},
        // while an empty string inside an array, 0, null and " " are kept.
        assertEquals(attendu, GeodisClient.sansTexteVide(brut))
        // An empty object comes back as an empty object.
        assertEquals(JsonObject(emptyMap()), GeodisClient.sansTexteVide(JsonObject(emptyMap())))
    }
}
