package com.quaneza.expexpress.data

/** Le contact responsable Geodis (nom, e-mail, formule). */
data class ResponsableGeodis(
    val nom: String,
    val email: String,
    val formule: String,
)
