/*
 * Sorts Suivi entries by their getCleTri key, from the largest key to the smallest.
 */
package com.quaneza.expexpress

import com.quaneza.expexpress.geodis.Suivi
import com.quaneza.expexpress.geodis.getCleTri

// Comparateur décroissant selon la clé de tri.
private class SuiviParCleDecroissante : Comparator<Suivi> {
    /**
     * Passing b before a to compareValues reverses the natural order, and equal keys give 0.
     */
    override fun compare(a: Suivi, b: Suivi): Int = compareValues(b.getCleTri(), a.getCleTri())
}
