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
    var zpl = octets.toString(Charsets.ISO_8859_1)
    zpl = Regex("""\^LH(\d*),?(\d*)""").replace(zpl) { m ->
        val lhx = (m.groupValues[1].toIntOrNull() ?: 0) + dx
        val lhy = (m.groupValues[2].toIntOrNull() ?: 0) + dy
        "^LH$lhx,$lhy"
    }
    zpl = Regex("""\^PW(\d+)""").replace(zpl) { m -> "^PW${m.groupValues[1].toInt() + dx}" }
    zpl = Regex("""\^LL(\d+)""").replace(zpl) { m -> "^LL${m.groupValues[1].toInt() + dy}" }
    zpl = zpl.replace("^XA", "^XA^LH$dx,$dy")
    return zpl.toByteArray(Charsets.ISO_8859_1)
}
