/*
 * Démarrage de la version bureau : une fenêtre « Exp Express » qui montre le module à côté d'une
 * barre de navigation (écrans d'expédition, badge des envois à valider, paramètres). Les mails
 * sortants sont confiés à la messagerie du poste par un lien mailto:.
 */
package com.quaneza.expexpress

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.quaneza.expexpress.data.MailSortant
import com.quaneza.expexpress.ui.ExpExpressTheme
import io.ktor.http.encodeURLParameter
import java.awt.Desktop
import java.net.URI

fun main() = application {
    Window(
        onCloseRequest = ::exitApplication,
        title = "Exp Express",
        state = rememberWindowState(width = 1280.dp, height = 860.dp),
    ) {
        val vm = rememberExpExpress()
        ExpExpressTheme {
            Row {
                Navigation(vm)
                ExpExpressModule(vm, Modifier.weight(1f), envoyerMail = ::envoyerMail)
            }
        }
    }
}

/** Barre de navigation : les écrans d'expédition puis les paramètres ; un clic change d'écran. */
@Composable
private fun Navigation(vm: AppViewModel) {
    NavigationRail {
        (ECRANS_EXPEDITIONS + Ecran.PARAMETRES).forEach { e ->
            NavigationRailItem(
                selected = vm.ecran == e,
                onClick = { vm.ecran = e },
                icon = {
                    BadgedBox(badge = {
                        if (e == Ecran.ENVOIS && vm.nombreAValider > 0) Badge { Text("${vm.nombreAValider}") }
                    }) { Icon(e.icone, contentDescription = e.libelle) }
                },
                label = { Text(e.libelleCourt) },
            )
        }
    }
}

/** Ouvre la messagerie du poste sur le mail préparé ; lève une exception si le poste n'en a pas. */
suspend fun envoyerMail(mail: MailSortant) {
    // Comme lienMailSuivi : les adresses sont nettoyées des espaces et de « ? & # », pas encodées.
    fun adresses(liste: List<String>) = liste.joinToString(",") { it.filterNot { c -> c in " ?&#" } }
    val parametres = buildList {
        if (mail.copies.isNotEmpty()) add("cc=" + adresses(mail.copies))
        add("subject=" + mail.objet.encodeURLParameter())
        add("body=" + mail.texte.encodeURLParameter())
    }
    val desktop = (if (Desktop.isDesktopSupported()) Desktop.getDesktop() else null)
        ?.takeIf { it.isSupported(Desktop.Action.MAIL) } ?: throw IllegalStateException("Aucune messagerie disponible sur ce poste")
    desktop.mail(URI("mailto:${adresses(mail.destinataires)}?" + parametres.joinToString("&")))
}
