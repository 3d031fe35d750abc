/*
 * Adds a case-insensitive title comparison after a given comparator, used only when that
 * comparator reports a tie.
 */
package com.quaneza.expexpress

import com.quaneza.expexpress.data.Contact

// (suite du comparateur : puis par titre alphabétique)
private class ContactParTitreSuivant(
    private val thenByComparator: Comparator<Contact>
) : Comparator<Contact> {
    override fun compare(a: Contact, b: Contact): Int {
        val c = thenByComparator.compare(a, b)
        if (c != 0) return c
        // Titles that are equal apart from case still give 0, so a stable sort keeps their order.
        return compareValues(a.titre.lowercase(), b.titre.lowercase())
    }
}
