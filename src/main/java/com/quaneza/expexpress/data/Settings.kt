/*
 * Holds the app's configuration as one immutable, serializable value with a default for every
 * field. Derived properties check whether each service has its credentials and parse the free-text
 * reminder time and label offsets. avecModesLivraisonAJour upgrades the delivery-mode list once
 * and records the version, so later calls return the settings unchanged.
 */
package com.quaneza.expexpress.data

import kotlinx.serialization.Serializable

/**
 * Because every field has a default, kotlinx.serialization can decode stored data that lacks newer
 * fields.
 */
@Serializable
data class Settings(
    val environnement: Environnement = Environnement.QUA,
    val identifiant: String = "",
    val cleApiShipment: String = "",
    val cleApiZoom: String = "",
    val codeSa: String = "",
    val codeClient: String = "",
    val codeProduitDefaut: String = "MES",
    val modesLivraison: List<ModeLivraison> = MODES_LIVRAISON_DEFAUT,
    val modesLivraisonVersion: Int = 0,
    val typeEtiquette: TypeEtiquette = TypeEtiquette.PDF,
    val formatEtiquette: String = "1",
    val decalageXMm: String = "0",
    val decalageYMm: String = "0",
    val centrer135Sur150: Boolean = true,
    val imprimante: String = "",
    val imprimanteReseau: String = "",
    val expediteurParDefautId: String? = null,
    val urlCarnet: String = "",
    val cleCarnet: String = "",
    val carnetPartageImpose: Boolean = false,
    val historiquePartage: Boolean = true,
    val historiqueCopieVers: String = "",
    val heureRappel: String = "16:00",
    val responsableGeodisNom: String = "Jean Dupont",
    val responsableGeodisEmail: String = "jean.dupont@transporteur.example",
    val responsableGeodisFormule: String = "Bonjour Monsieur Dupont,"
) {
    /**
     * All four values must be non-blank; a value of only spaces counts as missing.
     */
    val shipmentConfigure: Boolean
        get() = identifiant.isNotBlank() &&
            cleApiShipment.isNotBlank() &&
            codeSa.isNotBlank() &&
            codeClient.isNotBlank()

    val zoomConfigure: Boolean
        get() = identifiant.isNotBlank() && cleApiZoom.isNotBlank()

    val carnetPartage: Boolean
        get() = urlCarnet.isNotBlank() && cleCarnet.isNotBlank()

    /**
     * historiquePartage on its own shares nothing unless the shared book is also configured.
     */
    val envoisPartages: Boolean
        get() = carnetPartage && historiquePartage

    // Codes proposés : ceux des modes configurés, puis le code par défaut et
    // la valeur en cours, sans vide ni doublon.
    fun codesLivraison(actuel: String = ""): List<String> =
        (modesLivraison.map { it.code.trim() } + codeProduitDefaut + actuel)
            .filter { it.isNotBlank() }.distinct()

    // « CODE – libellé » si un mode configuré porte un libellé pour ce code,
    // sinon le code seul.
    fun libelleModeLivraison(code: String): String {
        // The mode's code is trimmed but the argument is not, so " MES" never matches.
        val mode = modesLivraison
            .firstOrNull { it.code.trim() == code && it.libelle.isNotBlank() }
        // For example, a mode with code "MES" and label " Messagerie " gives "MES – Messagerie".
        if (mode != null) return "$code – ${mode.libelle.trim()}"
        return code
    }

    // Migration vers la version 1 de la table par défaut : les modes sans
    // libellé ou identiques à la table d'origine sont remplacés par leur
    // équivalent par défaut, et les codes par défaut manquants sont ajoutés.
    fun avecModesLivraisonAJour(): Settings {
        if (modesLivraisonVersion >= MODES_LIVRAISON_VERSION) return this
        val parCode = MODES_LIVRAISON_DEFAUT.associateBy { it.code }
        val existants = modesLivraison.map { m ->
            val defaut = parCode[m.code.trim()]
            // A mode is replaced only if a default has the same trimmed code. A user-written label
            // that differs from the original table is kept.
            if (defaut != null && (m.libelle.isBlank() || MODES_LIVRAISON_V0.contains(m))) defaut else m
        }
        val codes = existants.map { it.code.trim() }.toSet()
        // The user's modes keep their order, and missing defaults are added at the end.
        return copy(
            modesLivraison = existants + MODES_LIVRAISON_DEFAUT.filter { it.code !in codes },
            modesLivraisonVersion = MODES_LIVRAISON_VERSION,
        )
    }

    // "08:30", "08h30" ou "8h30" -> minutes depuis minuit ; null si vide ou
    // invalide.
    val minutesRappel: Int?
        get() {
            // For example, "8h30" gives 8 * 60 + 30 = 510. "830" and "8:5" do not match and give
            // null.
            val match = Regex("""(\d{1,2})[:hH](\d{2})""").matchEntire(heureRappel.trim())
                ?: return null
            val h = match.groupValues[1].toInt()
            val m = match.groupValues[2].toInt()
            // "24:00" and "12:60" are rejected, not wrapped.
            if (h >= 24 || m >= 60) return null
            return h * 60 + m
        }

    // Décalage en mm (la virgule est acceptée comme séparateur décimal) ;
    // centrage 135 sur 150 ajouté en Y, seulement en format 1.
    val decalageEtiquetteMm: Pair<Double, Double>
        get() {
            // An unparsable offset counts as 0.0 without any error.
            fun parse(v: String) = v.trim().replace(',', '.').toDoubleOrNull() ?: 0.0
            // This applies only when formatEtiquette is exactly "1". For example, a Y offset of
            // "2,5" becomes 12.5.
            val centrage = if (formatEtiquette == "1" && centrer135Sur150) 10.0 else 0.0
            return parse(decalageXMm) to (parse(decalageYMm) + centrage)
        }
}
