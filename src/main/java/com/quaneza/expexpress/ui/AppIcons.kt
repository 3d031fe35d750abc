/*
 * Les icônes de l'application, une par nom employé dans le code, toutes tirées des icônes
 * Material (jeu « Rounded » du paquet étendu). Chaque icône est un accesseur : le vecteur n'est
 * construit qu'à la première lecture. Quand le code écrit une même icône de deux façons
 * (`accueil`/`Accueil`, `close`/`fermer`…), l'une porte l'icône et l'autre renvoie vers elle ;
 * sur la JVM, les graphies à majuscule ont un accesseur renommé (`getAccueilMajuscule`).
 */
package com.quaneza.expexpress.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material.icons.automirrored.rounded.Label
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.BarChart
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material.icons.rounded.Contacts
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.EmojiEvents
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FitnessCenter
import androidx.compose.material.icons.rounded.Flag
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.HourglassEmpty
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Inventory
import androidx.compose.material.icons.rounded.LocalFireDepartment
import androidx.compose.material.icons.rounded.LocalPrintshop
import androidx.compose.material.icons.rounded.LocalShipping
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Mail
import androidx.compose.material.icons.rounded.Map
import androidx.compose.material.icons.rounded.MoveToInbox
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material.icons.rounded.Place
import androidx.compose.material.icons.rounded.Print
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.ReportProblem
import androidx.compose.material.icons.rounded.RestartAlt
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Timeline
import androidx.compose.material.icons.rounded.Verified
import androidx.compose.material.icons.rounded.Warehouse
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.ui.graphics.vector.ImageVector

/** Jeu d'icônes de l'application (Material, style arrondi). */
object AppIcons {
    // ---- Navigation et écrans ----
    val accueil: ImageVector get() = Icons.Rounded.Home
    val camion: ImageVector get() = Icons.Rounded.LocalShipping
    val `package`: ImageVector get() = Icons.Rounded.Inventory
    val box: ImageVector get() = `package`
    val pin: ImageVector get() = Icons.Rounded.Place
    val carnet: ImageVector get() = Icons.Rounded.Contacts
    val settings: ImageVector get() = Icons.Rounded.Settings
    val flecheGauche: ImageVector get() = Icons.AutoMirrored.Rounded.ArrowBack
    val flecheDroite: ImageVector get() = Icons.AutoMirrored.Rounded.ArrowForward
    val ChevronDown: ImageVector get() = Icons.Rounded.ExpandMore
    val ChevronUp: ImageVector get() = Icons.Rounded.ExpandLess
    val ouvrirAilleurs: ImageVector get() = Icons.AutoMirrored.Rounded.OpenInNew

    // ---- Actions ----
    val close: ImageVector get() = Icons.Rounded.Close
    val fermer: ImageVector get() = close
    val actualiser: ImageVector get() = Icons.Rounded.Refresh
    val plus: ImageVector get() = Icons.Rounded.Add
    val edit: ImageVector get() = Icons.Rounded.Edit
    val trash: ImageVector get() = Icons.Rounded.Delete
    val search: ImageVector get() = Icons.Rounded.Search
    val send: ImageVector get() = Icons.AutoMirrored.Rounded.Send
    val mail: ImageVector get() = Icons.Rounded.Mail
    val telecharger: ImageVector get() = Icons.Rounded.Download
    val reset: ImageVector get() = Icons.Rounded.RestartAlt
    val printer: ImageVector get() = Icons.Rounded.Print
    val imprimer: ImageVector get() = printer
    val imprimantePrete: ImageVector get() = Icons.Rounded.LocalPrintshop
    val file: ImageVector get() = Icons.Rounded.Description
    val etiquette: ImageVector get() = Icons.AutoMirrored.Rounded.Label
    val ajoutPersonne: ImageVector get() = Icons.Rounded.PersonAdd
    val calendrier: ImageVector get() = Icons.Rounded.CalendarMonth

    // ---- États et statuts ----
    val cercleCoche: ImageVector get() = Icons.Rounded.CheckCircle
    val badgeCoche: ImageVector get() = Icons.Rounded.Verified
    val sablier: ImageVector get() = Icons.Rounded.HourglassEmpty
    val cloche: ImageVector get() = Icons.Rounded.Notifications
    val info: ImageVector get() = Icons.Rounded.Info
    val alert: ImageVector get() = Icons.Rounded.ReportProblem
    val avertissement: ImageVector get() = Icons.Rounded.Warning
    val horsLigne: ImageVector get() = Icons.Rounded.CloudOff
    val cadenas: ImageVector get() = Icons.Rounded.Lock
    val activite: ImageVector get() = Icons.Rounded.Timeline
    val graphique: ImageVector get() = Icons.Rounded.BarChart

    // ---- Logistique ----
    val entrepot: ImageVector get() = Icons.Rounded.Warehouse
    val Livraison: ImageVector get() = Icons.Rounded.MoveToInbox
    val Carte: ImageVector get() = Icons.Rounded.Map
    val globe: ImageVector get() = Icons.Rounded.Public

    // ---- Défis ----
    val drapeau: ImageVector get() = Icons.Rounded.Flag
    val trophee: ImageVector get() = Icons.Rounded.EmojiEvents
    val flamme: ImageVector get() = Icons.Rounded.LocalFireDepartment
    val eclair: ImageVector get() = Icons.Rounded.Bolt
    val coeur: ImageVector get() = Icons.Rounded.Favorite
    val haltere: ImageVector get() = Icons.Rounded.FitnessCenter
}
