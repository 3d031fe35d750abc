/*
 * Builds a CSV export of address-book contacts. lignes turns each Contact and its adresse into one
 * row of text cells under the fixed EN_TETE header, and csv passes those rows to Csv.ecrire to get
 * the file bytes.
 */
package com.quaneza.expexpress.data

object ExportCarnet {
    /**
     * The order of these labels must match the order of cells built in lignes, so adding or moving
     * a column means editing both.
     */
    val EN_TETE = listOf(
        "Surnom", "Nom", "Code", "Adresse", "Adresse (suite)", "Code porte",
        "Code postal", "Ville", "Pays", "Email", "Nom du contact",
        "Téléphone Fixe", "Téléphone Portable", "Instructions pour la livraison",
        "Professionnel", "Particulier", "Agence de retrait",
        "Nombre d'envois", "Mode de livraison",
    )

    /** Lignes CSV : en-tête + une ligne par contact. */
    fun lignes(contacts: List<Contact>): List<List<String>> {
        // The header is always the first row, so an empty contact list still yields one row.
        val lignes = mutableListOf(EN_TETE)
        for (c in contacts) {
            val a = c.adresse
            // particulier has three states: false puts Y under Professionnel, true puts Y under
            // Particulier, and null leaves both cells empty.
            lignes += listOf(
                c.libelle,
                a.nom,
                a.codeTiers,
                a.adresse1,
                a.adresse2,
                a.codePorte,
                a.codePostal,
                a.ville,
                a.codePays,
                a.email,
                a.nomContact,
                a.telFixe,
                a.telMobile,
                c.instructionLivraison,
                if (a.particulier == false) "Y" else "",
                if (a.particulier == true) "Y" else "",
                c.codeSaBureauRestant,
                c.nbUtilisations.toString(),
                c.codeProduit,
            )
        }
        return lignes
    }

    fun csv(contacts: List<Contact>): ByteArray = Csv.ecrire(lignes(contacts))
}
