/*
 * Builds one shipment from the current form, sends it through the client and keeps the result
 * locally. When an existing shipment is being modified, it is deleted remotely first, then dropped
 * from local storage. After that, the new shipment is registered, and validated too if the form
 * asks for it. A refusal stores the request and response for diagnosis and reports the errors. A
 * success saves a local record, updates the address book, opens the returned documents and resets
 * the form.
 */
package com.quaneza.expexpress

import androidx.compose.runtime.internal.StabilityInferred
import androidx.lifecycle.ViewModel
import com.quaneza.expexpress.data.EnvoiLocal
import com.quaneza.expexpress.data.LocalStore
import com.quaneza.expexpress.geodis.DocumentEnvoi
import com.quaneza.expexpress.geodis.EnregistrementEnvois
import com.quaneza.expexpress.geodis.EnvoiShipment
import com.quaneza.expexpress.geodis.GeodisClient
import com.quaneza.expexpress.geodis.QuantiteMontant
import com.quaneza.expexpress.geodis.RetourOperationEnvois
import com.quaneza.expexpress.geodis.SuppressionEnvois
import com.quaneza.expexpress.geodis.Umg
import com.quaneza.expexpress.geodis.geodisJson
import kotlinx.serialization.json.buildJsonObject
import kotlin.time.Clock

@StabilityInferred(parameters = 0)
class AppViewModel : ViewModel() {
    /**
     * Settings are passed as a lambda, so each time it is evaluated the client sees the settings
     * value current at that moment, not a copy taken here.
     */
    private val client = GeodisClient({ settings })

    /** Nom de ce poste, conservé avec chaque envoi enregistré. */
    private val poste = nomPoste()

    // ── Création ──────────────────────────────────────────────────────────────

    /** Créer l’envoi. Si on modifiait un envoi, il est supprimé avant. */
    fun creerEnvoi() {
        // The form is read once so the whole build uses one consistent value, even though form is
        // replaced at the very end.
        val f = form
        val erreurs = validerFormulaire(f)
        // Validation errors are shown one per line, and nothing is sent when any error exists.
        if (erreurs.isNotEmpty()) { message = erreurs.joinToString("\n"); return }

        // Every return@tache below leaves only this block, not creerEnvoi.
        tache {
            // 1. Modification : l’ancien envoi est d’abord supprimé chez GEODIS.
            val remplace = envoiEnModification
            remplace?.let { ancien ->
                val sup = client.supprimerEnvois(SuppressionEnvois(listOf(ancien.noSuivi)))
                // If nothing was deleted remotely, the whole operation stops and the old shipment
                // stays both remotely and locally.
                if (sup.nbEnvoisSupprimes == 0) {
                    message = "Modification impossible : GEODIS n'a pas supprimé l'envoi " +
                        "${ancien.noSuivi} (déjà validé ?)" + anomalies(sup.listRetoursEnvois)
                    return@tache
                }
                // The local copy is removed only once the remote deletion is confirmed.
                retirerEnvois(setOf(ancien.noSuivi))
                envoiEnModification = null
            }

            // A quantity that is not an integer counts as 1, and unreadable dimensions become
            // null. For example, quantite "" gives 1 and longueur "12,5" gives null.
            val umgs = f.colis.map { c ->
                Umg(
                    typeUmg = c.palette,
                    quantite = c.quantite.toIntOrNull() ?: 1,
                    poids = decimal(c.poids),
                    longueur = c.longueur.toIntOrNull(),
                    largeur = c.largeur.toIntOrNull(),
                    hauteur = c.hauteur.toIntOrNull(),
                )
            }

            val expediteur = f.expediteur.avecIndicatifMobile()
            val destinataire = f.destinataire.avecIndicatifMobile()
            // Missing weights count as 0. Two parcels of 12.5 plus one without a weight give 25.0.
            // A total of 0 becomes null, so no total weight is sent.
            val poidsTotal = umgs.sumOf { (it.poids ?: 0.0) * it.quantite }.takeIf { it > 0.0 }
            // Blank text fields become null rather than empty strings.
            val envoi = EnvoiShipment(
                codeSa = settings.codeSa,
                codeClient = settings.codeClient,
                codeProduit = f.codeProduit.trim().uppercase(),
                reference1 = f.reference1.takeUnless { it.isBlank() },
                reference2 = f.reference2.takeUnless { it.isBlank() },
                expediteur = expediteur,
                dateDepartEnlevement = f.dateDepart,
                periodeEnlevement = f.periodeEnlevement.takeUnless { it.isBlank() },
                instructionEnlevement = f.instructionEnlevement.takeUnless { it.isBlank() },
                destinataire = destinataire,
                umgs = umgs,
                poidsTotalEnvoi = poidsTotal,
                typeTarif = f.optionLivraison.takeUnless { it.isBlank() },
                codeSaBureauRestant = f.codeSaBureauRestant.trim().takeIf {
                    // The branch code is kept only with the BRT option. A value typed under any
                    // other option is dropped.
                    f.optionLivraison == "BRT" && it.isNotEmpty()
                },
                dateLivraisonDiffere = f.dateLivraison.takeIf {
                    // The deferred delivery date is sent only with the DSL option.
                    f.optionLivraison == "DSL" && it.isNotBlank()
                },
                heureLivraisonDiffere = f.heureLivraison.trim().takeIf {
                    // The delivery time is sent only when livraisonTopH is ticked.
                    f.livraisonTopH && it.isNotEmpty()
                },
                instructionLivraison = f.instructionLivraison.takeUnless { it.isBlank() },
                natureMarchandise = f.natureMarchandise.takeUnless { it.isBlank() },
                valeurDeclaree = decimal(f.valeurDeclaree)?.let { QuantiteMontant(it, "EUR") },
                contreRemboursement = decimal(f.contreRemboursement)?.let { QuantiteMontant(it, "EUR") },
                courrielReceptionConfirmation = f.emailPreinformation().takeUnless { it.isBlank() },
                telReceptionConfirmation = f.smsPreinformation().takeUnless { it.isBlank() },
                emailConfirmationEnlevement = f.emailConfirmationEnlevement.takeUnless { it.isBlank() },
                courrielPriseEnCharge = f.emailPriseEnChargeEnlevement.takeUnless { it.isBlank() },
                // Options : transmises seulement quand elles sont cochées.
                livraisonTopH = true.takeIf { f.livraisonTopH },
                echange = true.takeIf { f.echange },
                livraisonEtage = true.takeIf { f.livraisonEtage },
                miseEnLieuSur = true.takeIf { f.miseEnLieuSur },
                depotagePalette = true.takeIf { f.depotagePalette },
                repriseEmballage = true.takeIf { f.repriseEmballage },
                codeSecret = true.takeIf { f.codeSecret },
            ).avecMatieresDangereuses(f.matieresDangereuses)
                .copy(
                    documentsCommerciaux = f.vins.takeIf { it.actif }?.lignes?.map { it.versApi() },
                    // Le document joint ne part qu’avec la zone Vins.
                    lienDocumentCommercial = f.vins.document.takeIf { f.vins.actif },
                    documentsEnvo = f.piecesJointes
                        .map { DocumentEnvoi(it.visibleDestinataire, it.document) }
                        .takeIf { it.isNotEmpty() },
                    declarationDouane = f.douane.takeIf { it.actif }?.versApi(),
                )

            // 2. Enregistrement (+ validation tout de suite si demandé)
            val retour = client.enregistrerEnvois(
                EnregistrementEnvois(
                    documenterEnvois = f.imprimerEtiquette,
                    codeTypeEtiquette = settings.typeEtiquette.code.takeIf { f.imprimerEtiquette },
                    formatImpression = settings.formatEtiquette.takeIf { f.imprimerEtiquette },
                    etiquetteAZT = f.valider,
                    validationExpeditions = f.valider,
                    envois = listOf(envoi),
                ),
            )
            // Only one shipment is sent, so only the first return is read.
            val cree = retour.listRetoursEnvois.firstOrNull()
            // Recorded before the check, so a refusal also replaces the previous return.
            dernierRetour = cree
            // Treated as refused when there is no return, no tracking number, or a registration
            // error message.
            if (cree == null || cree.noSuivi.isNullOrBlank() || cree.msgErreurEnregistrement != null) {
                // Refus : l’envoi et le retour sont gardés pour diagnostic.
                writeStore(
                    "dernier-refus-envoi",
                    buildJsonObject {
                        // The request and the full response are written together as one JSON
                        // object under a fixed key, replacing any earlier refusal.
                        put("envoi", geodisJson.encodeToJsonElement(EnvoiShipment.serializer(), envoi))
                        put("retour", geodisJson.encodeToJsonElement(RetourOperationEnvois.serializer(), retour))
                    }.toString(),
                )
                // Per-shipment errors are listed, with a fallback text when nothing came back.
                val detail = cree?.erreurs?.joinToString() ?: "aucun retour GEODIS"
                // When a modification was under way, the old shipment is already gone, so the user
                // is told to correct the form and create it again.
                val reprise = remplace?.let { ancien ->
                    "\nL'ancien envoi ${ancien.noSuivi} " +
                        "a déjà été supprimé : corrigez la saisie puis créez l'envoi."
                } ?: ""
                message = "Envoi refusé : $detail$reprise"
                return@tache
            }

            // The draft is cleared only after a successful registration.
            LocalStore.saveBrouillon(null)
            // The shipment counts as validated only if validation was requested and no validation
            // error came back.
            enregistrerEnvois(
                listOf(
                    EnvoiLocal(
                        cree.noSuivi,
                        cree.noRecepisse,
                        envoi.reference1,
                        envoi.dateDepartEnlevement,
                        envoi.codeProduit,
                        envoi.destinataire,
                        umgs.sumOf { it.quantite },
                        poidsTotal,
                        f.valider && cree.msgErreurValidation == null,
                        cree.urlSuiviDestinataire,
                        creeLe = Clock.System.now().toEpochMilliseconds(),
                        poste = poste,
                        form = f.pourHistorique(),
                    ),
                ),
            )

            // Adresses mises au carnet : chaque échec revient sous forme de message.
            val carnetNonAJour = listOfNotNull(
                memoriserAdresse(f.expediteur, false),
                memoriserAdresse(f.destinataire, f.enregistrerDestinataire),
            )
            // Documents from the overall response take precedence over those on the shipment
            // itself.
            val livraison = retour.docEtiquette ?: cree.docEtiquette
            val bordereauDoc = retour.docBordereau ?: cree.docBordereau

            // Shipment errors and address book failures are shown together as warnings.
            val avertissements = cree.erreurs.map { it.toString() } + carnetNonAJour
            // The label is printed directly unless the label type is PDF. The returned value feeds
            // the message built below.
            val impression = livraison?.let { ouvrirDocument(it, imprimer = !settings.typeEtiquette.estPdf) }
            bordereauDoc?.let { ouvrirDocument(it, imprimer = false) }

            // Set only on success, after the local record and documents have been handled.
            succes = cree
            val infos = buildList {
                remplace?.let { ancien ->
                    add("Envoi modifié : le n° ${cree.noSuivi} remplace le " +
                        "${ancien.noSuivi} (supprimé chez GEODIS). " +
                        "Pensez à changer l'étiquette.")
                }
                // The print result is shown only for non-PDF labels, the same case in which
                // printing was requested.
                impression?.takeIf { !settings.typeEtiquette.estPdf }?.let { add(it) }
                avertissements.forEach { add("⚠ $it") }
            }
            // When there is nothing to report, message is not assigned.
            if (infos.isNotEmpty()) { message = infos.joinToString("\n") }
            // The form is reset last, once every value taken from it has been used.
            form = nouveauFormulaire()
        }
    }
}
