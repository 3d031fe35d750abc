/*
 * Immutable outgoing mail: recipients, subject, body text and optional copy recipients.
 */
package com.quaneza.expexpress.data

data class MailSortant(
    val destinataires: List<String>,
    val objet: String,
    val texte: String,
    val copies: List<String> = emptyList(),
)
