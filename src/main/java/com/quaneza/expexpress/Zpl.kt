/*
 * Shifts ZPL label output by a millimetre margin, handling bytes as ISO-8859-1 so each byte maps
 * to one char and back.
 */
package com.quaneza.expexpress

import kotlin.math.roundToInt

/**
 * Décale le ZPL d'une marge (dxMm, dyMm) convertie en points : ajoute le décalage
 * aux ^LH existants, élargit ^PW de dx et allonge ^LL de dy, puis insère un ^LH
 * après chaque ^XA.
 */
fun decalerZpl(octets: ByteArray, pointsParMm: Int, dxMm: Double, dyMm: Double): ByteArray {
    // Negative margins clamp to zero; e.g. 2.5 mm at 8 points per mm gives 20.
    val dx = (dxMm * pointsParMm).roundToInt().coerceAtLeast(0)
    val dy = (dyMm * pointsParMm).roundToInt().coerceAtLeast(0)
    if (dx == 0 && dy == 0) return octets
    var z = octets.toString(Charsets.ISO_8859_1)
    z = Regex("""\^LH(\d*),?(\d*)""").replace(z) { m ->
        val lhx = (m.groupValues[1].toIntOrNull() ?: 0) + dx
        val lhy = (m.groupValues[2].toIntOrNull() ?: 0) + dy
        "^LH$lhx,$lhy"
    }
    z = Regex("""\^PW(\d+)""").replace(z) { m -> "^PW${m.groupValues[1].toInt() + dx}" }
    z = Regex("""\^LL(\d+)""").replace(z) { m -> "^LL${m.groupValues[1].toInt() + dy}" }
    z = z.replace("^XA", "^XA^LH$dx,$dy")
    return z.toByteArray(Charsets.ISO_8859_1)
}
