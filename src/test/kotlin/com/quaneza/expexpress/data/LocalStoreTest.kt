/*
 * Données locales (dossier de test pointé par APPDATA / user.home) : relecture de ce qui est
 * enregistré, réglages migrés réenregistrés, préconfiguration du carnet partagé.
 */
package com.quaneza.expexpress.data

import com.quaneza.expexpress.NouvelEnvoiForm
import com.quaneza.expexpress.geodis.Tiers
import com.quaneza.expexpress.geodis.geodisJson
import com.quaneza.expexpress.readStore
import com.quaneza.expexpress.writeStore
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class LocalStoreTest {

    @Test
    fun `ce qui est enregistre se relit, un fichier illisible se lit vide`() {
        val form = NouvelEnvoiForm(destinataire = Tiers(nom = "Client"), dateDepart = "2026-03-10", optionLivraison = "BRT")
        // The envoi embeds the form, so the round trip also covers a nested NouvelEnvoiForm.
        val envois = listOf(
            EnvoiLocal(noSuivi = "1", dateDepart = "2026-03-10", codeProduit = "MES", destinataire = Tiers(nom = "Client"),
                nbColis = 1, poids = 1.5, creeLe = 42, formulaire = form),
        )
        LocalStore.saveEnvois(envois)
        LocalStore.saveBrouillon(form)
        LocalStore.saveEnvoisMasques(setOf("1", "2"))
        assertEquals(envois, LocalStore.loadEnvois())
        assertEquals(form, LocalStore.loadBrouillon())
        assertEquals(setOf("1", "2"), LocalStore.loadEnvoisMasques())
        // Saving null removes the draft, so the next load gives null.
        LocalStore.saveBrouillon(null)
        assertNull(LocalStore.loadBrouillon())
        // writeStore puts raw text under the name loadEnvois reads; unparsable content loads as an
        // empty list instead of failing.
        writeStore("envois", "{pas du json")
        assertEquals(emptyList(), LocalStore.loadEnvois())
    }

    @Test
    fun `les reglages migres sont reenregistres`() {
        LocalStore.saveSettings(Settings(identifiant = "moi"))
        // Settings saved without a modes version come back migrated to version 1.
        assertEquals(Settings(identifiant = "moi", modesLivraisonVersion = 1), LocalStore.loadSettings())
        // The raw stored text already holds version 1, so loading also wrote the migrated settings
        // back.
        assertEquals(1, geodisJson.decodeFromString(Settings.serializer(), readStore("parametres")!!).modesLivraisonVersion)
    }

    @Test
    fun `le carnet partage se preconfigure sauf s'il est impose ou incomplet`() {
        // Saving with version 1 already keeps migration out of the comparisons below.
        LocalStore.saveSettings(Settings(identifiant = "moi", modesLivraisonVersion = 1))
        // A blank URL leaves the settings untouched even though a key is given.
        LocalStore.preconfigurerCarnet("  ", "k")
        assertEquals(Settings(identifiant = "moi", modesLivraisonVersion = 1), LocalStore.loadSettings())
        // Both values are trimmed, and once both are set carnetPartage is true.
        LocalStore.preconfigurerCarnet(" https://carnet.example ", " k1 ")
        val s = LocalStore.loadSettings()
        assertEquals(Settings(identifiant = "moi", modesLivraisonVersion = 1, urlCarnet = "https://carnet.example", cleCarnet = "k1"), s)
        assertTrue(s.carnetPartage)

        val impose = Settings(carnetPartageImpose = true, urlCarnet = "a", cleCarnet = "b", modesLivraisonVersion = 1)
        LocalStore.saveSettings(impose)
        // While carnetPartageImpose is set, the imposed URL and key are kept.
        LocalStore.preconfigurerCarnet("c", "d")
        assertEquals(impose, LocalStore.loadSettings())
    }
}
