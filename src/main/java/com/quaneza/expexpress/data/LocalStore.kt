/*
 * Saves and loads each kind of app data as one JSON text under its own fixed key, through
 * readStore and writeStore. Every typed load goes through the private load, so a missing key and
 * unreadable JSON both give null. The list and set loaders turn that null into an empty
 * collection. loadSettings brings delivery modes up to date and writes the result back only when
 * it changed. Other methods such as preconfigurerCarnet build on it, so reading settings can
 * itself cause a write.
 */
package com.quaneza.expexpress.data

import com.quaneza.expexpress.NouvelEnvoiForm
import com.quaneza.expexpress.geodis.geodisJson
import com.quaneza.expexpress.readStore
import com.quaneza.expexpress.writeStore
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.builtins.serializer

/**
 * Données locales de l'app, enregistrées en JSON sous une clé chacune.
 */
object LocalStore {
    private const val SETTINGS = "parametres"
    private const val CONTACTS = "carnet"
    private const val CONTACTS_PARTAGES = "carnet_partage"
    private const val ENVOIS = "envois"
    private const val MATIERES = "matieres-dangereuses"
    private const val COLIS_TYPES = "formats-colis"
    /** Le formulaire d'envoi en cours. */
    private const val BROUILLON = "brouillon-envoi"
    private const val ENVOIS_PARTAGES = "envois_partages"
    private const val ENVOIS_A_PARTAGER = "envois_a_partager"
    private const val ENVOIS_MASQUES = "envois_masques"

    /**
     * Missing or undecodable settings fall back to a default Settings. Because the settings are
     * written back only when the update changes them, later calls find nothing left to change and
     * write nothing.
     */
    fun loadSettings(): Settings {
        val lus = load(SETTINGS, Settings.serializer()) ?: Settings()
        // Les réglages mis à jour sont réenregistrés s'ils ont changé.
        return lus.avecModesLivraisonAJour().also { if (it != lus) saveSettings(it) }
    }

    fun saveSettings(value: Settings) = save(SETTINGS, Settings.serializer(), value)

    /**
     * Overwrites only a key that already exists, so this never creates an empty address book where
     * none was stored.
     */
    fun effacerCarnetLocal() {
        // Remplace un carnet existant par une liste vide.
        if (readStore(CONTACTS) != null) writeStore(CONTACTS, "[]")
    }

    fun loadContactsPartages(): List<Contact> =
        load(CONTACTS_PARTAGES, ListSerializer(Contact.serializer())).orEmpty()

    fun saveContactsPartages(value: List<Contact>) =
        save(CONTACTS_PARTAGES, ListSerializer(Contact.serializer()), value)

    fun loadEnvois(): List<EnvoiLocal> =
        load(ENVOIS, ListSerializer(EnvoiLocal.serializer())).orEmpty()

    fun saveEnvois(value: List<EnvoiLocal>) =
        save(ENVOIS, ListSerializer(EnvoiLocal.serializer()), value)

    fun loadEnvoisPartages(): List<EnvoiLocal> =
        load(ENVOIS_PARTAGES, ListSerializer(EnvoiLocal.serializer())).orEmpty()

    fun saveEnvoisPartages(value: List<EnvoiLocal>) =
        save(ENVOIS_PARTAGES, ListSerializer(EnvoiLocal.serializer()), value)

    fun loadEnvoisAPartager(): List<EnvoiLocal> =
        load(ENVOIS_A_PARTAGER, ListSerializer(EnvoiLocal.serializer())).orEmpty()

    fun saveEnvoisAPartager(value: List<EnvoiLocal>) =
        save(ENVOIS_A_PARTAGER, ListSerializer(EnvoiLocal.serializer()), value)

    fun loadEnvoisMasques(): Set<String> =
        load(ENVOIS_MASQUES, SetSerializer(String.serializer())).orEmpty()

    fun saveEnvoisMasques(value: Set<String>) =
        save(ENVOIS_MASQUES, SetSerializer(String.serializer()), value)

    fun loadColisTypes(): List<ColisType> =
        load(COLIS_TYPES, ListSerializer(ColisType.serializer())).orEmpty()

    fun saveColisTypes(value: List<ColisType>) =
        save(COLIS_TYPES, ListSerializer(ColisType.serializer()), value)

    /** `null` quand aucun brouillon n'est enregistré. */
    fun loadBrouillon(): NouvelEnvoiForm? = load(BROUILLON, NouvelEnvoiForm.serializer())

    /**
     * A cleared draft is stored as the literal "null" rather than removing the key. Decoding
     * "null" into a form does not succeed, and load maps that failure to null.
     */
    fun saveBrouillon(value: NouvelEnvoiForm?) =
        if (value == null) writeStore(BROUILLON, "null")
        else save(BROUILLON, NouvelEnvoiForm.serializer(), value)

    fun loadMatieres(): List<MatiereCatalogue> =
        load(MATIERES, ListSerializer(MatiereCatalogue.serializer())).orEmpty()

    fun saveMatieres(value: List<MatiereCatalogue>) =
        save(MATIERES, ListSerializer(MatiereCatalogue.serializer()), value)

    /**
     * Sans effet si l'URL ou la clé manque, ou si le carnet partagé est imposé.
     */
    fun preconfigurerCarnet(url: String?, cle: String?) {
        // Blank values count as missing, so spaces alone leave the settings untouched.
        if (url.isNullOrBlank() || cle.isNullOrBlank()) return
        // Reading the settings here may already save them if their delivery modes needed updating.
        val reglages = loadSettings()
        if (reglages.carnetPartageImpose) return
        // Stores the trimmed URL and key, which turns on the shared address book. All other
        // settings are kept through copy.
        saveSettings(
            reglages.copy(
                urlCarnet = url.trim(),
                cleCarnet = cle.trim(),
            )
        )
    }

    /**
     * Decoding errors are caught by runCatching, so corrupt stored JSON reads as if nothing were
     * saved.
     */
    private fun <T> load(key: String, serializer: KSerializer<T>): T? {
        val raw = readStore(key) ?: return null
        return runCatching { geodisJson.decodeFromString(serializer, raw) }.getOrNull()
    }

    private fun <T> save(key: String, serializer: KSerializer<T>, value: T) =
        writeStore(key, geodisJson.encodeToString(serializer, value))
}
