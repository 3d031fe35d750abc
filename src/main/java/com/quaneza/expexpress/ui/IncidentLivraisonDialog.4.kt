/*
 * Builds the recipient header card for the incident dialog from a ResponsableGeodis, reading only
 * its nom and email fields. One rounded, outlined column stacks two rows separated by a divider: a
 * gradient row with the recipient's identity and a badge, then a plain row noting where the mail
 * was sent from. Blank fields fall back to fixed labels, so no empty text is shown.
 */
package com.quaneza.expexpress.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.expexpress.data.ResponsableGeodis

// Header block of the incident delivery dialog: the responsable's avatar,
// name and e-mail, a status badge and the line saying the mail was sent from Gmail.
@Composable
private fun EnTeteMail(responsable: ResponsableGeodis) {
    // The same shape goes to clip and border, so both rows' backgrounds and the 1dp outline share
    // the 14dp corners; clipping first keeps the row backgrounds from painting past them.
    val forme = RoundedCornerShape(14.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(forme)
            .border(1.dp, line, forme)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Brush.linearGradient(listOf(primarySoft, violet.copy(alpha = 0.10f))))
                .padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("À", modifier = Modifier.width(18.dp), color = textSecondary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            // The avatar has its own short fallback, "GEODIS", separate from the longer fallback
            // label used for the name text below.
            Avatar(responsable.nom.ifBlank { "GEODIS" }, 36.dp)
            // weight(1f) gives this column whatever width is left after the fixed label, avatar
            // and badge, so the badge stays at the row's right edge however long the name or
            // e-mail is.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    responsable.nom.ifBlank { "Responsable GEODIS" },
                    color = ink,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1
                )
                // Only the e-mail line sets an ellipsis; the name line is also limited to one line
                // but keeps the default overflow.
                Text(
                    responsable.email.ifBlank { "e-mail non renseigné" },
                    color = textSecondary,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            PastilleStatut("GEODIS", primary, Color.White, false)
        }
        HorizontalDivider(color = line)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(surfaceCarte)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon has no content description because the text beside it carries the meaning.
            Icon(AppIcons.send, contentDescription = null, modifier = Modifier.size(14.dp), tint = textMuted)
            Text("Envoyé depuis votre boîte Gmail", color = textSecondary, fontSize = 12.sp)
        }
    }
}
