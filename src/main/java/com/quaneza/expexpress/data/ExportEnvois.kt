/*
 * Builds a CSV export of shipments. lignes flattens each EnvoiLocal and its destinataire into
 * sixteen cells under EN_TETE, and csv passes the rows to Csv.ecrire for the bytes.
 */
package com.quaneza.expexpress.data

object ExportEnvois {
    val EN_TETE = listOf(
        "N° de suivi", "Récépissé", "Référence", "Date de départ", "Produit",
        "Destinataire", "Code postal", "Ville", "Pays", "Colis",
        "Poids (kg)", "Validé", "Dernier statut", "Statut le", "Poste", "Lien de suivi",
    )

    fun lignes(envois: List<EnvoiLocal>): List<List<String>> {
        val lignes = mutableListOf(EN_TETE)
        for (e in envois) {
            val d = e.destinataire
            // Null optional fields become empty cells. The weight uses a comma as decimal mark, so
            // 2.5 becomes "2,5", and valide is written as Oui or Non.
            lignes += listOf(
                e.noSuivi,
                e.noRecepisse ?: "",
                e.reference1 ?: "",
                e.dateDepart,
                e.codeProduit,
                d.nom,
                d.codePostal,
                d.ville,
                d.codePays,
                e.nbColis.toString(),
                e.poids?.toString()?.replace('.', ',') ?: "",
                if (e.valide) "Oui" else "Non",
                e.dernierStatut ?: "",
                e.statutLe ?: "",
                e.creePar,
                e.urlSuivi ?: "",
            )
        }
        return lignes
    }

    fun csv(envois: List<EnvoiLocal>): ByteArray = Csv.ecrire(lignes(envois))
}
