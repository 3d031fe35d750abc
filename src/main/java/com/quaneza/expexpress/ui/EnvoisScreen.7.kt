/*
 * Draws one shipment as a selectable row in two layouts: a dense column layout when tableau is
 * true, and a stacked list layout otherwise. The caller owns the selection: the row only reports
 * the requested value through onSelect and draws whatever selectionne it receives. Only the open
 * or closed state of the actions menu is kept locally, and it is shared with contenuMenu. The
 * LocalCompact flag narrows the spacing, hides the avatar and drops the follow button in list
 * mode.
 */
package com.quaneza.expexpress.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.expexpress.data.EnvoiLocal

/**
 * Ligne d'un envoi dans la liste : case de sélection, informations de l'envoi,
 * bouton de suivi et menu d'actions.
 */
@Composable
private fun LigneEnvoi(
    envoi: EnvoiLocal,
    tableau: Boolean,
    poste: String?,
    selectionne: Boolean,
    onSelect: (Boolean) -> Unit,
    onSuivi: () -> Unit,
    onEtiquette: () -> Unit,
    onPreuve: () -> Unit,
    onOublier: () -> Unit,
    onRefaire: () -> Unit,
    onModifier: () -> Unit,
    onMail: () -> Unit,
) {
    // Read once per composition, so a change of the provided value recomposes the row with the new
    // spacing and content.
    val compact = LocalCompact.current
    // Remembered per row, so the menu stays open across recompositions. The State itself is passed
    // to contenuMenu, which lets menu entries change it.
    val menu = remember { mutableStateOf(false) }
    // Le fond de la ligne s'anime selon la sélection et le survol de la souris.
    val interactions = remember { MutableInteractionSource() }
    val survol by interactions.collectIsHoveredAsState()
    // The when gives selection priority over hover, so a selected row keeps primarySoft even under
    // the pointer. Any change of target is animated rather than switched at once.
    val fond by animateColorAsState(
        targetValue = when {
            selectionne -> primarySoft
            survol -> rowHover
            else -> surfaceCarte
        },
    )
    // Détail du dernier statut, avec sa date si elle est connue.
    val detailStatut = envoi.dernierStatut?.let { st ->
        envoi.statutLe?.let { "$st le $it" } ?: st
    }
    // The whole row toggles selection by sending !selectionne. Nothing changes on screen until the
    // caller passes the new selectionne back. Clicks on the checkbox and icon buttons are handled
    // by those children instead of the row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(fond)
            .lisere(apparenceEnvoi(envoi).couleur)
            .hoverable(interactions)
            .clickable { onSelect(!selectionne) }
            .padding(horizontal = 8.dp, vertical = if (tableau) 4.dp else 10.dp),
        horizontalArrangement = Arrangement.spacedBy(if (compact) 4.dp else ESPACE_COLONNES),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Sends the checkbox's new checked value straight to onSelect, the same contract the row
        // click follows.
        Checkbox(checked = selectionne, onCheckedChange = onSelect)

        // Weighted columns share the width left after the checkbox, the fixed-width status column
        // and the buttons. For example, 2.4 out of a total weight of 5.8 gives the name column
        // about 41 percent of that space.
        if (tableau) {
            // Mode tableau : une ligne dense en colonnes, puis le bouton de suivi.
            Column(modifier = Modifier.weight(2.4f)) {
                Text(
                    envoi.destinataire.nom,
                    color = ink, fontWeight = FontWeight.SemiBold, fontSize = 13.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // listOfNotNull drops the post part when poste is null. With poste 12, the line
                // reads "codePostal ville · Poste 12", and without it just "codePostal ville".
                val lieu = listOfNotNull(
                    "${envoi.destinataire.codePostal} ${envoi.destinataire.ville}",
                    poste?.let { "Poste $it" },
                ).joinToString(" · ")
                Text(
                    lieu,
                    color = textSecondary, fontSize = 12.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            Text(
                envoi.noSuivi,
                color = primary, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1.5f),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // A dash stands in for a missing reference, so the column stays aligned with the other
            // rows.
            Text(
                envoi.reference1 ?: "—",
                color = textSecondary, fontSize = 13.sp, maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1.0f),
            )
            // When poids is null, only the parcel count is shown and the cell is one line shorter.
            Column(modifier = Modifier.weight(0.9f)) {
                Text(
                    "${envoi.nbColis} colis",
                    color = textDark, fontSize = 13.sp, maxLines = 1,
                )
                // Poids sous le nombre de colis.
                envoi.poids?.let { poids ->
                    Text(
                        "$poids kg",
                        color = textSecondary, fontSize = 12.sp, maxLines = 1,
                    )
                }
            }
            // Badge de statut, avec le détail du dernier statut en dessous.
            Column(
                modifier = Modifier.width(LARGEUR_COLONNE_STATUT),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                BadgeEnvoi(envoi)
                // Shown only when dernierStatut is non-null. When statutLe is null, only the bare
                // status appears, with no " le " suffix.
                detailStatut?.let {
                    Text(
                        it,
                        color = textMuted, fontSize = 11.sp, maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // In table mode the follow action is always shown here, whatever the compact flag.
            IconButton(onClick = onSuivi, modifier = Modifier.size(32.dp)) {
                Icon(AppIcons.pin, contentDescription = "Suivre")
            }
        } else {
            // Mode liste : avatar (hors mode compact), nom et badge, puis les détails.
            if (!compact) Avatar(envoi.destinataire.nom, 40.dp)
            // Weight 1 gives the text column all the width the avatar and buttons leave free. The
            // name inside also takes weight 1, so a long name gets ellipsized and the badge stays
            // visible.
            Column(modifier = Modifier.weight(1f)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        envoi.destinataire.nom,
                        style = MaterialTheme.typography.titleSmall,
                        modifier = Modifier.weight(1f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    BadgeEnvoi(envoi)
                }
                Text(
                    "${envoi.destinataire.codePostal} ${envoi.destinataire.ville}  ·  ${envoi.noSuivi}",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Null parts are left out, so with 2 parcels, poids 3.5 and no reference, status
                // or post, the line reads "2 colis  ·  3.5 kg".
                val details = listOfNotNull(
                    "${envoi.nbColis} colis",
                    envoi.poids?.let { "$it kg" },
                    envoi.reference1?.let { "Réf. $it" },
                    detailStatut,
                    poste?.let { "Poste $it" },
                ).joinToString("  ·  ")
                Text(details, style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.outline)
            }
            // In compact list mode there is no follow button in the row. contenuMenu receives
            // compact and onSuivi alongside the other actions.
            if (!compact) {
                BoutonDoux(
                    "Suivre", onSuivi,
                    icone = AppIcons.pin, taille = 32.dp,
                )
            }
        }

        Box {
            // Remembered so both lambdas keep the same instance across recompositions. They close
            // over the stable menu State, so they never go stale.
            val ouvrirMenu = remember { { menu.value = true } }
            val fermerMenu = remember { { menu.value = false } }
            IconButton(
                onClick = ouvrirMenu,
                modifier = if (tableau) Modifier.size(32.dp) else Modifier,
            ) { Icon(AppIcons.plus, contentDescription = "Actions") }
            // Dismissing the menu, for example by tapping outside it, resets the same state that
            // the button set, so the next tap opens it again.
            DropdownMenu(expanded = menu.value, onDismissRequest = fermerMenu) {
                contenuMenu(compact, onSuivi, envoi, onModifier, onRefaire, onMail, onEtiquette, onPreuve, onOublier, menu)
            }
        }
    }
}
