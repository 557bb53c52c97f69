package com.dallevio.app.ui.business

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dallevio.app.ui.core.myShopCompactDp

private val WebSlate950 = Color(0xFF020617)
private val WebSlate500 = Color(0xFF64748B)
private val WebSlate200 = Color(0xFFE2E8F0)
private val WebWhite = Color(0xFFFFFFFF)
private val WebIndigo700 = Color(0xFF4338CA)
private val WebEmerald600 = Color(0xFF059669)

@Composable
private fun ColumnScope.BillingOptionCardContent(
    option: ShopBillingOption,
    title: String,
    subtitle: String?
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(myShopCompactDp(16f)),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weighting the text column gives the price only its own width, so long titles wrap
        // instead of pushing it out.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp)
        ) {
            Text(
                title,
                style = MaterialTheme.typography.titleMedium.copy(
                    color = WebSlate950,
                    fontWeight = FontWeight.ExtraBold
                )
            )
            // With no subtitle, nothing is added, so spacedBy leaves no gap.
            if (subtitle != null) {
                Text(
                    subtitle,
                    style = MaterialTheme.typography.bodySmall.copy(color = WebSlate500)
                )
            }
        }
        // The price is printed as it is, with no formatting.
        Text(
            "৳ ${option.price}",
            style = MaterialTheme.typography.titleMedium.copy(
                color = WebIndigo700,
                fontWeight = FontWeight.ExtraBold
            )
        )
    }
}

@Composable
private fun PaymentMethodRows(
    methodsState: MutableState<List<ShopPaymentMethod>>,
    selectedState: MutableState<String>
) {
    // Splits the methods into rows of at most two. An empty list draws no rows.
    methodsState.value.chunked(2).forEach { rowMethods ->
        Row(
            modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(myShopCompactDp(8f)),
            verticalAlignment = Alignment.Top
        ) {
            rowMethods.forEach { method ->
                val selected = selectedState.value == method.code
                // Keyed on the method so each card keeps one click lambda across recompositions. A
                // new lambda is built only when the method changes.
                val onClick = remember(method) { { selectedState.value = method.code } }
                // fillMaxHeight works with the row's IntrinsicSize.Min height, so both cards in a
                // row grow to the height of the taller one.
                Card(
                    modifier = Modifier.weight(1f).fillMaxHeight().clickable(onClick = onClick),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = WebWhite),
                    elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
                    border = BorderStroke(1.dp, if (selected) WebEmerald600 else WebSlate200)
                ) {
                    PaymentMethodCardContent(method = method)
                }
            }
            // Fill an incomplete last row so the cards keep equal widths.
            repeat(2 - rowMethods.size) { Spacer(Modifier.weight(1f)) }
        }
    }
}
