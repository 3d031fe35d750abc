/*
 * L'instance Json unique du projet (échanges GEODIS, carnet partagé, fichiers locaux) et le
 * condensé SHA-256 de la signature des services GEODIS.
 */
package com.quaneza.expexpress.geodis

import java.security.MessageDigest
import kotlinx.serialization.json.Json

/**
 * Les réponses portent plus de clés que nos classes : elles sont ignorées ; un champ absent prend
 * sa valeur par défaut, et les valeurs nulles ne sont pas écrites.
 */
val geodisJson = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
    explicitNulls = false
}

/** SHA-256 d'un texte UTF-8. */
object Sha256 {
    /** Condensé en hexadécimal minuscule. */
    fun hex(texte: String): String =
        MessageDigest.getInstance("SHA-256").digest(texte.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
