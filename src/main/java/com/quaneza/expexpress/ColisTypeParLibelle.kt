/*
 * Orders ColisType entries by libelle after lowercasing both, so "Carton" equals "carton", and
 * accented initials sort after z.
 */
package com.quaneza.expexpress

import com.quaneza.expexpress.data.ColisType

// Comparateur par libellé, sans tenir compte de la casse.
private class ColisTypeParLibelle : Comparator<ColisType> {
    override fun compare(a: ColisType, b: ColisType): Int =
        compareValues(a.libelle.lowercase(), b.libelle.lowercase())
}
