/*
 * Écran « Accueil » : le tableau de bord tiré des envois connus (chiffres, niveau, défis, activité
 * des derniers jours ouvrés), les envois du jour avec leur validation, les envois à surveiller et
 * les raccourcis vers les autres écrans.
 */
package com.quaneza.expexpress.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.quaneza.expexpress.AppViewModel
import com.quaneza.expexpress.ECRANS_EXPEDITIONS
import com.quaneza.expexpress.EcranDefilant
import com.quaneza.expexpress.Ecran
import com.quaneza.expexpress.data.Defi
import com.quaneza.expexpress.data.EnvoiLocal
import com.quaneza.expexpress.data.activiteRecente
import com.quaneza.expexpress.data.dateFr
import com.quaneza.expexpress.data.envoisASurveiller
import com.quaneza.expexpress.data.jourCourt
import com.quaneza.expexpress.data.nbEnCoursDeLivraison
import com.quaneza.expexpress.data.statistiques
import com.quaneza.expexpress.icone

/** Tableau de bord. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AccueilScreen(vm: AppViewModel) {
    val compact = LocalCompact.current
    val stats = remember(vm.envois) { statistiques(vm.envois) }
    val enLivraison = remember(vm.envois) { nbEnCoursDeLivraison(vm.envois) }
    val activite = remember(vm.envois) { activiteRecente(vm.envois) }
    val aSurveiller = remember(vm.envois) { envoisASurveiller(vm.envois) }
    val titre = MaterialTheme.typography.headlineMedium

    EcranDefilant {
        EnTete(Ecran.ACCUEIL.libelle, "Niveau ${stats.niveau.libelle}", Ecran.ACCUEIL.icone) {
            if (vm.form.entame) {
                BoutonDoux("Reprendre l'envoi vers ${vm.form.destinataire.nom.ifBlank { "…" }}", { vm.ecran = Ecran.NOUVEL_ENVOI }, icone = AppIcons.edit)
            }
            BoutonDegrade("Nouvel envoi", { vm.reinitialiserFormulaire(); vm.ecran = Ecran.NOUVEL_ENVOI }, icone = AppIcons.plus)
        }
        if (!vm.settings.shipmentConfigure) {
            Carte(Modifier.fillMaxWidth(), titre = "Paramètres incomplets", sousTitre = "Identifiant, clé Shipment, code agence et compte client sont nécessaires pour créer des envois.", icone = AppIcons.alert, couleur = amber) {
                BoutonDoux("Ouvrir les paramètres", { vm.ecran = Ecran.PARAMETRES }, icone = AppIcons.settings)
            }
        }
        vm.erreurHistorique?.let { erreur ->
            Carte(Modifier.fillMaxWidth(), titre = erreur, icone = AppIcons.horsLigne, couleur = danger) {
                BoutonDoux("Réessayer", { vm.synchroniserEnvois() }, icone = AppIcons.actualiser)
            }
        }

        // Chiffres clés.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Chiffre("Envois", AppIcons.`package`, primary) { CompteurAnime(stats.total, titre, primary) }
            Chiffre("Colis", AppIcons.box, violet) { CompteurAnime(stats.colis, titre, violet) }
            Chiffre("Poids expédié", AppIcons.haltere, teal) { CompteurAnime(stats.poidsKg.toInt(), titre, teal, " kg") }
            Chiffre("Ce mois-ci", AppIcons.calendrier, accent) {
                CompteurAnime(stats.envoisDuMois, titre, accent, " envois")
                Text("${stats.colisDuMois} colis", color = textSecondary)
            }
            Chiffre("Série", AppIcons.flamme, danger) {
                CompteurAnime(stats.serie, titre, danger, " j")
                Text("Record : ${stats.meilleureSerie} j", color = textSecondary)
            }
            Chiffre("International", AppIcons.globe, mint) { CompteurAnime(stats.envoisInternationaux, titre, mint) }
            Chiffre("En livraison", AppIcons.camion, amber) { CompteurAnime(enLivraison, titre, amber) }
        }

        // Niveau et défis.
        Carte(Modifier.fillMaxWidth(), titre = stats.niveau.libelle, sousTitre = stats.niveau.suivant
            ?.let { "Encore ${it.seuil - stats.total} envoi(s) pour « ${it.libelle} »" } ?: "Niveau maximal atteint",
            icone = AppIcons.trophee, badge = "${stats.defisObtenus.size}/${Defi.entries.size} défis") {
            LinearProgressIndicator(progress = { stats.progressionNiveau }, modifier = Modifier.fillMaxWidth())
            val defis = Defi.entries.sortedWith(DefiProgressionComparator(DefiObtenuComparator(stats), stats))
            if (compact) {
                // Bandeau horizontal en mode compact.
                Row(Modifier.horizontalScroll(rememberScrollState()).padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    defis.forEach { MedailleDefi(it, stats) }
                }
            } else {
                FlowRow(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    defis.forEach { MedailleDefi(it, stats) }
                }
            }
        }

        // Activité des derniers jours ouvrés ; le jour survolé est détaillé.
        val survole = remember { mutableStateOf<String?>(null) }
        val max = (activite.maxOfOrNull { it.second } ?: 0).coerceAtLeast(1)
        Carte(Modifier.fillMaxWidth(), titre = "Activité récente", icone = AppIcons.graphique,
            sousTitre = survole.value?.let { j -> "${jourCourt(j)} : ${activite.firstOrNull { it.first == j }?.second ?: 0} envoi(s)" }
                ?: "${activite.sumOf { it.second }} envoi(s) sur ${activite.size} jours ouvrés") {
            Row(Modifier.fillMaxWidth().height(120.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                activite.forEach { (date, nb) ->
                    Column(
                        Modifier.weight(1f).fillMaxHeight().pointerInput(date, CarteActiviteSurvolHandler(date, survole)),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Bottom,
                    ) {
                        Text("$nb", style = MaterialTheme.typography.labelSmall, color = textSecondary)
                        Box(
                            Modifier.fillMaxWidth().fillMaxHeight(0.75f * nb / max + 0.02f)
                                .background(if (survole.value == date) primaryDeep else primary, RoundedCornerShape(6.dp)),
                        )
                        Text(jourCourt(date), style = MaterialTheme.typography.labelSmall, color = textMuted, maxLines = 1)
                    }
                }
            }
        }

        // Envois du jour et validation.
        val duJour = vm.envoisDuJour
        val aValider = vm.envoisAValiderDuJour
        Carte(Modifier.fillMaxWidth(), titre = "Envois du jour", icone = AppIcons.etiquette,
            badge = "${duJour.size}", sousTitre = if (aValider.isEmpty()) "Tout est validé" else "${aValider.size} à valider avant le passage du chauffeur") {
            if (duJour.isEmpty()) Text("Aucun envoi aujourd'hui.", color = textSecondary)
            duJour.forEach { LigneEnvoiAccueil(it, if (it.valide) "Validé" else "À valider", if (it.valide) mint else amber) { vm.afficherSuivi(it.noSuivi) } }
            if (aValider.isNotEmpty()) {
                BoutonDegrade("Valider les ${aValider.size} envois du jour", { vm.validerEnvois(aValider.map { it.noSuivi }) },
                    Modifier.padding(top = 8.dp), icone = AppIcons.cercleCoche, enabled = !vm.occupe)
            }
        }

        // Envois à surveiller.
        if (aSurveiller.isNotEmpty()) {
            Carte(Modifier.fillMaxWidth(), titre = "À surveiller", icone = AppIcons.avertissement, couleur = amber, badge = "${aSurveiller.size}") {
                aSurveiller.forEach { s ->
                    val etat = if (s.anomalie) s.envoi.dernierStatut ?: "Anomalie" else "${s.joursOuvres} jours ouvrés sans livraison"
                    LigneEnvoiAccueil(s.envoi, etat, if (s.anomalie) danger else amber) { vm.afficherSuivi(s.envoi.noSuivi) }
                }
            }
        }

        // Raccourcis vers les autres écrans.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            (ECRANS_EXPEDITIONS - Ecran.ACCUEIL + Ecran.PARAMETRES).forEach { e ->
                BoutonDoux(if (compact) e.libelleCourt else e.libelle, { vm.ecran = e }, icone = e.icone)
            }
        }
    }
}

/** Une tuile de chiffre clé. */
@Composable
private fun Chiffre(libelle: String, icone: androidx.compose.ui.graphics.vector.ImageVector, couleur: androidx.compose.ui.graphics.Color, valeur: @Composable () -> Unit) {
    Carte(Modifier.width(180.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Icon(icone, contentDescription = null, tint = couleur)
            Text(libelle, style = MaterialTheme.typography.labelLarge, color = textSecondary)
        }
        valeur()
    }
}

/** Une ligne d'envoi : destinataire, date, n° de suivi et le tampon de son état ; un clic ouvre son suivi. */
@Composable
private fun LigneEnvoiAccueil(e: EnvoiLocal, etat: String, couleur: androidx.compose.ui.graphics.Color, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Avatar(e.destinataire.nom, 32.dp)
        Column(Modifier.weight(1f)) {
            Text(e.destinataire.nom, style = MaterialTheme.typography.titleSmall, color = textDark)
            Text("${e.destinataire.ville} · ${dateFr(e.dateDepart)} · ${e.noSuivi}", style = MaterialTheme.typography.bodySmall, color = textSecondary)
        }
        TamponMini(etat, couleur)
    }
}
