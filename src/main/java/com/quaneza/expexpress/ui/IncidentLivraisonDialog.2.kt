/*
 * Renders a compact shipment summary from an EnvoiDetail: a grid of label/value tiles, then a
 * destination card drawn only when a recipient exists. Core fields fall back to a dash so their
 * tiles always appear. The parcel count and departure date are dropped entirely when null. Address
 * lines are filtered so missing parts leave no empty rows.
 */
package com.quaneza.expexpress.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.expexpress.geodis.EnvoiDetail

/** Récapitulatif compact de l'envoi (recépissé, suivi, prestation, poids, destinataire). */
@Composable
private fun RecapEnvoi(d: EnvoiDetail) {
    // A blank receipt number also becomes the dash, whereas the tracking number on the next line
    // is replaced only when null.
    val recepisse = d.noRecepisse?.takeIf { it.isNotBlank() } ?: "—"
    val noSuivi = d.noSuivi ?: "—"
    // Prefers the service label and falls back to the product code; the dash appears only when
    // there is no commercial service at all.
    val prestation = d.prestationCommerciale?.let { it.libelle ?: it.codeProduit } ?: "—"
    val poids = d.poids?.let { "$it kg" } ?: "—"
    // Grille de tuiles d'information (2 par ligne).
    val tuiles = listOfNotNull(
        "Récépissé" to recepisse,
        "N° de suivi" to noSuivi,
        "Prestation" to prestation,
        "Poids" to poids,
        d.nbColis?.let { "Colis" to it.toString() },
        d.dateDepartFrs?.let { "Départ" to it },
    )
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Pairs tiles into rows of two, so six tiles give three full rows and five give rows of 2,
        // 2 and 1.
        tuiles.chunked(2).forEach { ligne ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                ligne.forEach { (label, valeur) ->
                    TuileInfo(label, valeur, Modifier.weight(1f))
                }
                // A lone tile in the last row gets a weighted spacer beside it, so it keeps half
                // the width instead of stretching across.
                if (ligne.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
    d.destinataire?.let { t ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(Logistique.kraftClair)
                .padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            PastilleIcone(AppIcons.drapeau, Logistique.kraftFonce, 32.dp)
            Column(Modifier.weight(1f)) {
                Text(
                    text = "Destination",
                    color = Logistique.kraftFonce,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // A null name is shown as empty text rather than removing the line.
                Text(
                    text = t.nom.orEmpty(),
                    color = ink,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
                // The postal code and city share one line, so "69000" with a null city yields
                // "69000". When both are null the joined text is empty, ifBlank turns it into null
                // and the line is dropped. Blank entries are filtered out as well.
                listOfNotNull(
                    t.adresse1,
                    t.adresse2,
                    listOfNotNull(t.codePostal, t.ville).joinToString(" ").trim().ifBlank { null },
                    t.pays?.libelle,
                ).filter { it.isNotBlank() }.forEach { ligne ->
                    Text(text = ligne, color = textSecondary, fontSize = 13.sp)
                }
            }
        }
    }
}
