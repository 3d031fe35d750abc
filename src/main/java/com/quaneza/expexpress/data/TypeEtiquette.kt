/*
 * Lists the label print formats, each with a short code, a display label and a file extension;
 * only the ZPL entries carry a dots-per-millimetre resolution.
 */
package com.quaneza.expexpress.data

/** Types d'impression d'étiquette. */
enum class TypeEtiquette(val code: String, val libelle: String, val extension: String, val pointsParMm: Int? = null) {
    PDF("P", "PDF (A4)", "pdf"),
    PDF_THERMIQUE("T", "PDF thermique", "pdf"),
    ZPL_200("Z", "ZPL 200 dpi (Zebra)", "zpl", pointsParMm = 8),
    ZPL_300("Y", "ZPL 300 dpi (Zebra)", "zpl", pointsParMm = 12),
    ZPL_600("W", "ZPL 600 dpi (Zebra)", "zpl", pointsParMm = 24),
    EPL("E", "EPL (Eltron)", "epl");

    /**
     * Only PDF and PDF_THERMIQUE satisfy this.
     */
    val estPdf: Boolean get() = extension == "pdf"
}
