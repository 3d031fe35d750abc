/*
 * Orders contacts by nbUtilisations in descending order: with counts 5 and 2, the contact at 5
 * comes first, and ties return 0.
 */
package com.quaneza.expexpress

import com.quaneza.expexpress.data.Contact

// Comparateur par fréquence : les contacts les plus utilisés d'abord.
private class ContactParNbUtilisations : Comparator<Contact> {
    override fun compare(a: Contact, b: Contact): Int = compareValues(b.nbUtilisations, a.nbUtilisations)
}
