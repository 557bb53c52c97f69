package com.dallevio.app.ui.business

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dallevio.app.ui.core.localizedUiPair
import com.dallevio.app.ui.core.myShopCompactDp

// Colours used by the web-styled cards of the shop creation screen.
private val WebSlate950 = Color(0xFF020617)
private val WebSlate500 = Color(0xFF64748B)
private val WebSlate200 = Color(0xFFE2E8F0)
private val WebWhite = Color(0xFFFFFFFF)
private val WebAmber900 = Color(0xFF78350F)

// Body of the card telling the user that the shop is created only after payment approval.
@Composable
private fun PaymentVerificationNotice(
    useBengali: Boolean
) {
    Column(
        modifier = Modifier.padding(myShopCompactDp(16f)),
        verticalArrangement = Arrangement.spacedBy(myShopCompactDp(4f))
    ) {
        // This heading is a fixed English string and ignores useBengali.
        Text(
            text = "Payment verification",
            color = WebAmber900,
            fontWeight = FontWeight.ExtraBold
        )
        Text(
            text = localizedUiPair(
                useBengali,
                "Admin payment verify ও approve করার পর Shop তৈরি হবে।",
                "Your Shop will be created only after Admin verifies and approves the payment."
            ),
            color = WebAmber900
        )
    }
}

/**
 * Card section with a bold title, a muted subtitle, then the caller's content stacked below.
 */
@Composable
private fun WebSection(
    title: String,
    subtitle: String,
    content: @Composable () -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = WebWhite),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
        border = BorderStroke(1.dp, WebSlate200)
    ) {
        // Only padding and spacing go through myShopCompactDp; the corner radius, border and
        // elevation stay fixed in dp.
        Column(
            modifier = Modifier.padding(myShopCompactDp(18f)),
            verticalArrangement = Arrangement.spacedBy(myShopCompactDp(8f)),
            content = {
                Text(
                    title,
                    style = MaterialTheme.typography.titleMedium.copy(
                        color = WebSlate950,
                        fontWeight = FontWeight.ExtraBold
                    )
                )
                Text(
                    subtitle,
                    style = MaterialTheme.typography.bodySmall.copy(color = WebSlate500)
                )
                Spacer(Modifier.height(4.dp))
                Column(
                    verticalArrangement = Arrangement.spacedBy(myShopCompactDp(8f))
                ) {
                    // The inner Column stacks the caller's items with the same compact 8 gap as
                    // the header rows.
                    content()
                }
            }
        )
    }
}
