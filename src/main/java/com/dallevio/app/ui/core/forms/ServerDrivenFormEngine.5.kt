package com.dallevio.app.ui.core.forms

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dallevio.app.ui.core.localizedDigits
import com.dallevio.app.ui.core.localizedUiText
import com.dallevio.app.ui.core.myShopCompactDp
import com.dallevio.app.ui.core.myShopCompactFontSize
import java.util.Locale

// Card content for one plan option: the radio choice with its title and price, the billing
// price cards in rows of two, and the feature rows.
@Composable
internal fun ColumnScope.ServerDrivenNativeFormCardContent(
    option: ServerDrivenFormOption,
    style: ServerDrivenWebStyle,
    selected: Boolean,
    enabled: Boolean,
    selections: SnapshotStateMap<String, String>,
    field: ServerDrivenFormField,
    bengali: Boolean,
    selectedPriceCodes: SnapshotStateMap<String, String>
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(myShopCompactDp(14f)),
        verticalArrangement = Arrangement.spacedBy(myShopCompactDp(10f))
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            RadioButton(
                selected = selected,
                onClick = { ServerDrivenRadioClick(selections, field, option) },
                enabled = enabled,
                colors = RadioButtonDefaults.colors(
                    selectedColor = style.primary
                )
            )
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = myShopCompactDp(4f)),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                Text(
                    text = localizedUiText(bengali, option.label),
                    color = WebFormColors.Text,
                    style = MaterialTheme.typography.titleMedium.copy(
                        fontSize = myShopCompactFontSize(18f),
                        fontWeight = FontWeight.Bold
                    )
                )
                // The flat price appears under the title only when there are no billing options,
                // because the price cards show the prices otherwise. An option with neither shows
                // the title alone.
                if (option.billingOptions.isEmpty()) {
                    option.price?.let { price ->
                        val formattedPrice = if (price % 1.0 == 0.0) {
                            price.toInt().toString()
                        } else {
                            String.format(Locale.US, "%.2f", price)
                        }
                        Text(
                            text = "৳ ${localizedDigits(bengali, formattedPrice)}",
                            color = WebFormColors.PrimaryDark,
                            style = MaterialTheme.typography.bodyMedium.copy(
                                fontSize = myShopCompactFontSize(15f),
                                fontWeight = FontWeight.SemiBold
                            )
                        )
                    }
                }
            }
        }
        if (option.billingOptions.isNotEmpty()) {
            // Billing prices are sorted first and then split into rows of two, so the order fixed
            // by ServerDrivenBillingOrderComparator runs left to right, then top to bottom. Five
            // prices give rows of 2, 2 and 1.
            option.billingOptions.sortedWith(ServerDrivenBillingOrderComparator()).chunked(2).forEach { priceRow ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(myShopCompactDp(8f)),
                    verticalAlignment = Alignment.Top
                ) {
                    priceRow.forEach { price ->
                        val priceSelected = selected && selectedPriceCodes[option.value] == price.code
                        // Known codes get fixed English titles, which are then passed through
                        // localizedUiText. Any other code falls back to the label the price
                        // carries.
                        val marketingTitle = when (price.code) {
                            "30_days" -> "30 Days"
                            "12_months" -> "12 Months"
                            "3_months" -> "3 Months"
                            "6_months" -> "6 Months"
                            else -> price.label
                        }
                        Card(
                            modifier = Modifier
                                .weight(1f)
                                .clickable(enabled = enabled) {
                                    ServerDrivenPriceClick(
                                        selections = selections,
                                        field = field,
                                        option = option,
                                        selectedPriceCodes = selectedPriceCodes,
                                        price = price
                                    )
                                },
                            shape = RoundedCornerShape(11.dp),
                            colors = CardDefaults.cardColors(
                                containerColor = if (priceSelected) style.primarySoft else style.surface
                            ),
                            elevation = CardDefaults.cardElevation(
                                defaultElevation = if (priceSelected) 1.dp else 0.dp
                            ),
                            border = BorderStroke(
                                if (priceSelected) 1.5.dp else 1.dp,
                                if (priceSelected) style.primary else style.border
                            )
                        ) {
                            ServerDrivenPriceCardContent(
                                label = localizedUiText(bengali, marketingTitle),
                                price = price,
                                bengali = bengali
                            )
                        }
                    }
                    // A lone card in the last row gets a weighted spacer beside it, so it keeps
                    // half the width instead of stretching across the whole row.
                    if (priceRow.size == 1) {
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
        if (option.features.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(0.dp)) {
                option.features.forEachIndexed { featureIndex, feature ->
                    if (featureIndex > 0) {
                        HorizontalDivider(
                            modifier = Modifier.padding(vertical = myShopCompactDp(5f)),
                            color = style.border.copy(alpha = 0.75f)
                        )
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(myShopCompactDp(8f)),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The label and value split the row 60/40, with the value aligned to the
                        // end.
                        Text(
                            text = localizedUiText(bengali, feature.label),
                            modifier = Modifier.weight(0.6f),
                            color = WebFormColors.Text,
                            style = MaterialTheme.typography.bodyMedium.copy(
                                fontSize = myShopCompactFontSize(14f),
                                fontWeight = FontWeight.Medium
                            )
                        )
                        Text(
                            text = localizedUiText(bengali, feature.value),
                            modifier = Modifier.weight(0.4f),
                            textAlign = TextAlign.End,
                            color = if (feature.enabled) Color(0xFF047857) else WebFormColors.Muted,
                            style = MaterialTheme.typography.bodyMedium.copy(
                                fontSize = myShopCompactFontSize(14f),
                                fontWeight = FontWeight.SemiBold
                            )
                        )
                    }
                }
            }
        }
    }
}

@Composable
internal fun ServerDrivenPriceCardContent(
    label: String,
    price: ServerDrivenPlanBillingPrice,
    bengali: Boolean
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = myShopCompactDp(6f), vertical = myShopCompactDp(10f)),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(myShopCompactDp(5f))
    ) {
        Text(
            text = label,
            textAlign = TextAlign.Center,
            fontWeight = FontWeight.Bold,
            fontSize = myShopCompactFontSize(15f),
            color = WebFormColors.Text
        )
        // Same rule as the flat option price: 250.0 shows "250" and 250.75 shows "250.75", with
        // Locale.US fixing the separator and digits before localization.
        val formattedPrice = if (price.price % 1.0 == 0.0) {
            price.price.toInt().toString()
        } else {
            String.format(Locale.US, "%.2f", price.price)
        }
        Text(
            text = "৳ ${localizedDigits(bengali, formattedPrice)}",
            fontWeight = FontWeight.SemiBold,
            fontSize = myShopCompactFontSize(14f),
            color = WebFormColors.Text
        )
        // A null, zero or negative validity hides this line. When it is shown, validityDays is
        // non-null, so the text never reads "null".
        if ((price.validityDays ?: 0) > 0) {
            Text(
                text = "${localizedUiText(bengali, "Valid:")} ${localizedDigits(bengali, price.validityDays.toString())} ${localizedUiText(bengali, "days")}",
                textAlign = TextAlign.Center,
                fontSize = myShopCompactFontSize(12f),
                fontWeight = FontWeight.Medium,
                color = WebFormColors.Text
            )
        }
        // A null, zero or negative print limit hides this line, so it is never drawn as "0" or
        // "null".
        if ((price.printLimit ?: 0) > 0) {
            Text(
                text = "${localizedUiText(bengali, "Print Limit:")} ${localizedDigits(bengali, price.printLimit.toString())}",
                textAlign = TextAlign.Center,
                fontSize = myShopCompactFontSize(12f),
                fontWeight = FontWeight.Medium,
                color = WebFormColors.Text
            )
        }
    }
}
