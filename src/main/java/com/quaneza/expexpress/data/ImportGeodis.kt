/*
 * Turns rows already split into cells, such as a GEODIS address-book export, into new address-book
 * contacts. It first finds the header row, then reads every later row by header name, never by
 * position. Each row becomes a Tiers address wrapped in a Contact, with values trimmed and cut to
 * fixed lengths. Rows matching an existing contact or an earlier row are counted and left out. The
 * kept contacts and both counts come back in an ImportCarnet.
 */
package com.quaneza.expexpress.data

import com.quaneza.expexpress.geodis.Tiers

/**
 * Lit un export du carnet d'adresses GEODIS et en tire des [Contact].
 *
 * On lit les colonnes par leur intitulé et jamais par leur rang : la ligne
 * d'en-tête est celle qui contient « Nom » et « Code postal ».
 */
object ImportGeodis {

    /**
     * Les contacts déjà présents dans [existants], ou répétés dans le
     * fichier, sont comptés et écartés.
     */
    fun analyser(
        lignes: List<List<String>>,
        existants: List<Contact>,
        nouvelId: () -> String
    ): ImportCarnet {
        // Header names are normalised with cle before matching, so a header cell reading "  Code
        // Postal " still matches "code postal".
        val enTete = lignes.indexOfFirst { ligne ->
            val nomsCles = ligne.map(::cle)
            "nom" in nomsCles && "code postal" in nomsCles
        }
        if (enTete < 0) {
            throw Xls.FormatInvalide(
                "Colonnes « Nom » et « Code postal » introuvables : " +
                    "est-ce bien un export du carnet d'adresses GEODIS ?"
            )
        }
        // Header keys and row cells are paired by position. A row shorter than the header simply
        // lacks the extra keys, so texte returns "" for them. If two headers normalise to the same
        // key, toMap keeps the last one.
        val colonnes = lignes[enTete].map(::cle)
        fun ligne(valeurs: List<String>) =
            colonnes.zip(valeurs).toMap()

        val retenus = mutableListOf<Contact>()
        var dejaPresents = 0
        var doublons = 0

        // Walks every row after the header up to the end of lines. Rows above the header are never
        // read.
        generateSequence(enTete + 1) { it + 1 }
            .takeWhile { it < lignes.size }
            .map { ligne(lignes[it]) }
            .forEach { v ->
                val nom = v.texte("nom")
                // Rows without a name are skipped and appear in neither count. nouvelId is not
                // called for them.
                if (nom.isEmpty()) return@forEach
                // Deux caractères au plus ; à défaut de code pays, FR.
                val pays = v.texte("pays", "code pays").uppercase().take(2).ifEmpty { "FR" }
                val adresse = Tiers(
                    nom = nom.take(35),
                    adresse1 = v.texte("adresse").take(35),
                    adresse2 = v.texte("adresse (suite)", "complement d'adresse").take(35),
                    codePostal = codePostal(v.texte("code postal"), pays).take(20),
                    ville = v.texte("ville").take(70),
                    codePays = pays,
                    email = v.texte("email", "e-mail").take(155),
                    telFixe = v.texte("telephone fixe").take(25),
                    telMobile = v.texte("telephone portable", "telephone mobile", "mobile")
                        .take(25),
                    nomContact = v.texte("nom du contact", "contact").take(70),
                    codePorte = v.texte("code porte").take(20),
                    codeTiers = v.texte("code"),
                    particulier = when {
                        // The particulier column is tested first, so a row marked yes in both
                        // columns counts as a private person. If neither column is marked yes, the
                        // value stays unknown (null).
                        oui(v.texte("particulier")) -> true
                        oui(v.texte("professionnel")) -> false
                        else -> null
                    }
                )
                // nouvelId is called for every named row, even one later counted as already
                // present or duplicated. A count such as "abc" or "-3" becomes 0.
                val contact = Contact(
                    id = nouvelId(),
                    libelle = v.texte("surnom").take(70),
                    adresse = adresse,
                    nbUtilisations = v.texte("nombre d'envois")
                        .toIntOrNull()?.coerceAtLeast(0) ?: 0,
                    instructionLivraison = v.texte("instructions pour la livraison"),
                    codeSaBureauRestant = v.texte("agence de retrait").take(6),
                    codeProduit = v.texte("mode de livraison").uppercase().take(3)
                )
                // Existing contacts are checked first, so a row that matches both an existing
                // contact and an earlier row counts only in dejaPresents.
                when {
                    existants.any { identique(adresse, contact, it) } -> dejaPresents++
                    retenus.any { identique(adresse, contact, it) } -> doublons++
                    else -> retenus += contact
                }
            }

        return ImportCarnet(retenus, dejaPresents, doublons)
    }

    /**
     * Trims, lowercases, strips the listed accents, turns the typographic apostrophe into ', and
     * collapses runs of whitespace. For example, "Téléphone  fixe" becomes "telephone fixe".
     */
    private fun cle(intitule: String) = intitule.trim().lowercase()
        .map { c -> accents.indexOf(c).takeIf { it >= 0 }?.let { sansAccents[it] } ?: c }
        .joinToString("").replace(Regex("\\s+"), " ")

    /**
     * Returns the trimmed value of the first listed column that is present and not blank, or ""
     * when none is.
     */
    private fun Map<String, String>.texte(vararg noms: String) =
        noms.firstNotNullOfOrNull { this[it]?.trim()?.takeIf(String::isNotEmpty) } ?: ""

    private fun oui(valeur: String) =
        valeur.uppercase() in setOf("Y", "O", "OUI", "YES", "X", "1", "VRAI")

    /**
     * Un code postal français lu sur quatre chiffres a perdu son zéro de
     * tête : on le lui rend. Rien d'autre n'est touché, et jamais une
     * adresse hors de France.
     */
    private fun codePostal(valeur: String, pays: String) =
        if (pays == "FR" && valeur.length == 4 && valeur.all(Char::isDigit)) "0$valeur"
        else valeur

    /**
     * Même adresse et mêmes instructions de livraison.
     */
    private fun identique(adresse: Tiers, candidat: Contact, connu: Contact) =
        connu.adresse == adresse && connu.instructionLivraison == candidat.instructionLivraison

    private const val accents = "àâäéèêëîïôöùûüç\u2019"
    private const val sansAccents = "aaaeeeeiioouuuc'"
}
