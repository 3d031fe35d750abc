/*
 * Converts the shipment form's input into the API objects: hazardous goods, wine and spirits
 * lines, customs data and attached files. Blank or unreadable fields become null so that they are
 * left out of the request. Hazardous-goods lines can also be copied to and from catalogue entries.
 * Codes are trimmed and uppercased the same way in both the catalogue and API mappings, so the two
 * stay consistent.
 */
package com.quaneza.expexpress

import com.quaneza.expexpress.data.MatiereCatalogue
import com.quaneza.expexpress.geodis.Document
import com.quaneza.expexpress.geodis.EnvoiShipment
import com.quaneza.expexpress.geodis.Facture
import com.quaneza.expexpress.geodis.InformationDouane
import com.quaneza.expexpress.geodis.MatiereDangereuse
import com.quaneza.expexpress.geodis.QuantiteMontant
import com.quaneza.expexpress.geodis.Tiers
import com.quaneza.expexpress.geodis.VinSpiritueux
import kotlin.io.encoding.Base64
import kotlin.math.roundToLong

/**
 * This constant has no visibility modifier, so it is public and other files can use the same
 * pickup instruction text.
 */
const val INSTRUCTION_RETRAIT = "Récupération par technicien Exemple Services"

private const val JOURS_HISTORIQUE = 365
private const val JOURS_SUIVI_STATUTS = 30

// ─────────────────────── Mapping formulaire → API ───────────────────────

/** Nombre saisi, virgule ou point décimal acceptés ; null si illisible. */
private fun String.decimal() = trim().replace(',', '.').toDoubleOrNull()

/** Poids arrondi au centième, formaté sans la décimale inutile (« 2.0 » → « 2 »). */
private fun poidsTexte(kg: Double): String =
    ((kg * 100).roundToLong() / 100.0).toString().removeSuffix(".0")

/**
 * A line counts as empty when its weight and all three dimensions are blank; a field holding only
 * spaces also counts as blank.
 */
private val LigneColis.vide get() = listOf(poids, longueur, largeur, hauteur).all { it.isBlank() }

/**
 * The regime is passed as is. The column count only accepts a whole number, so "12,5" becomes
 * null, while the decimal fields accept "0,75" as 0.75. A blank movement document number becomes
 * null.
 */
private fun LigneVin.versApi() =
    VinSpiritueux(
        regimeFiscal = regimeFiscal,
        nbCols = nbCols.toIntOrNull(),
        contenance = contenance.decimal(),
        volumeEnDroits = volumeEnDroits.decimal(),
        noTitreMouvement = noTitreMouvement.trim().ifBlank { null },
        dureeTransport = dureeTransport.decimal(),
    )

/** Vrai si aucun champ de la ligne n'est renseigné. */
private fun LigneMatiereDangereuse.vide() =
    listOf(noOnu, classeAdr, groupeEmballage, codeTypeEmballage, nbEmballages, nomTechnique, quantite)
        .all { it.isBlank() }

/** Ligne du formulaire → entrée de catalogue. */
private fun LigneMatiereDangereuse.versCatalogue(id: String): MatiereCatalogue =
    MatiereCatalogue(
        id = id,
        noOnu = noOnu.trim(),
        classeAdr = classeAdr.trim().uppercase(),
        groupeEmballage = groupeEmballage.trim().uppercase(),
        nomTechnique = nomTechnique.trim(),
        codeTypeEmballage = codeTypeEmballage.trim().uppercase(),
        codeQuantite = codeQuantite,
        dangerEnv = dangerEnv,
    )

/** Entrée de catalogue → ligne du formulaire (nb d'emballages et quantité restent saisies). */
internal fun LigneMatiereDangereuse.depuisCatalogue(m: MatiereCatalogue) =
    copy(
        noOnu = m.noOnu,
        classeAdr = m.classeAdr,
        groupeEmballage = m.groupeEmballage,
        codeTypeEmballage = m.codeTypeEmballage,
        nomTechnique = m.nomTechnique,
        codeQuantite = m.codeQuantite,
        dangerEnv = m.dangerEnv,
    )

/** Bloc matières dangereuses du formulaire → cinq champs `shipment` de l'API. La classe, le groupe
 *  et le type d'emballage sont passés en majuscules ; les lignes vides sont ignorées et les champs
 *  facultatifs ne sont transmis que s'ils sont renseignés. */
private fun EnvoiShipment.avecMatieresDangereuses(md: MatieresDangereusesForm): EnvoiShipment {
    // When the block is inactive, the shipment is returned untouched, so hazardous-goods fields
    // set earlier stay as they were.
    if (!md.actif) return this
    // Blank lines are dropped before mapping. If no line is left, takeIf turns the list into null
    // so that the field is omitted. For example, a quantity of "1,5" keeps the chosen quantity
    // code, while "abc" drops both the code and the quantity. An unchecked environmental flag
    // becomes null, not false.
    val lignes = md.lignes.filterNot { it.vide() }.map { ligne ->
        MatiereDangereuse(
            noONU = ligne.noOnu.trim(),
            classeADR = ligne.classeAdr.trim().uppercase(),
            groupeEmballage = ligne.groupeEmballage.trim().uppercase().ifBlank { null },
            codeTypeEmballage = ligne.codeTypeEmballage.trim().uppercase().ifBlank { null },
            nombreTypeEmballage = ligne.nbEmballages.toIntOrNull(),
            nomTechnique = ligne.nomTechnique.trim().ifBlank { null },
            // Le code de quantité n'a de sens qu'avec une quantité.
            codeQuantite = ligne.quantite.decimal()?.let { ligne.codeQuantite },
            quantite = ligne.quantite.decimal(),
            dangereusePourEnvironnement = ligne.dangerEnv.takeIf { it },
        )
    }.takeIf { it.isNotEmpty() }
    // The environmental flags are only sent when their matching amount parses. A checked
    // limited-quantity flag with a blank weight gives null. A checked excepted flag with a count
    // of "2" gives true, but a count of "2.5" gives null because toIntOrNull rejects it.
    return copy(
        // QuantitesLimitees.
        poidsQteLimitee = md.poidsQteLimitee.decimal(),
        // ... et le danger environnemental n'apparaît que si une quantité limitée existe.
        dangerEnvQteLimitee = if (md.dangerEnvQteLimitee && md.poidsQteLimitee.decimal() != null) true else null,
        // QuantitesExceptees.
        nombreColisQteExceptee = md.nbColisQteExceptee.toIntOrNull(),
        dangerEnvQteExceptee = if (md.dangerEnvQteExceptee && md.nbColisQteExceptee.toIntOrNull() != null) true else null,
        matieresDangereuses = lignes,
    )
}

/** Infos douane saisies → bloc douane de l'API. La facture n'est jointe que si au moins un de
 *  ses champs est renseigné. */
private fun DouaneForm.versApi(): InformationDouane {
    // Téléphone saisi, découpé en indicatif + numéro mobile (France par défaut).
    val tel = Tiers(codePays = "FR", telMobile = telephone).avecIndicatifMobile()
    // The arguments are positional. An amount is only built when the invoice amount parses. A
    // blank currency falls back to "EUR", and "usd" is sent as "USD".
    val facture = Facture(
        noFacture.trim().ifBlank { null },
        montantFacture.decimal()?.let { QuantiteMontant(it, deviseFacture.trim().uppercase().ifBlank { "EUR" }) },
        dateFacture.trim().ifBlank { null },
        factureJointe,
    )
    // The invoice is sent as a one-element list only when it differs from a default-constructed
    // Facture; otherwise factures is null. Phone parts that come back blank from the split become
    // null.
    return InformationDouane(
        poidsNet = poidsNet.decimal(),
        butEnvoi = butEnvoi.ifBlank { null },
        motifEnvoi = motifEnvoi.ifBlank { null },
        codeEORIExpediteur = eoriExpediteur.trim().ifBlank { null },
        codeEORIDestinataire = eoriDestinataire.trim().ifBlank { null },
        designation = contact.trim().ifBlank { null },
        courriel = email.trim().ifBlank { null },
        indTelMobile = tel.indTelMobile.ifBlank { null },
        telPersMobile = tel.telMobile.ifBlank { null },
        paysDomMandat = mandatRepresentation,
        identiteExportateurSaisie = expediteurExportateur,
        identiteImportateurSaisie = destinataireImportateur,
        factures = listOf(facture).takeIf { facture != Facture() },
    )
}

/** Fichier joint (nom + octets) → `DocJoint~` en base64 : nom tronqué à 150 car., extension sans
 *  le point et en minuscules, contenu encodé. */
internal fun documentJoint(nom: String, octets: ByteArray) = Document(
    nomDocument = nom.take(150),
    typeDocument = nom.substringAfterLast('.', "").lowercase().ifBlank { null },
    contenu = Base64.Default.encode(octets),
)
