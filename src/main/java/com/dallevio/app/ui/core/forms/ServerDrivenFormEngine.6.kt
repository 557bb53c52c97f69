package com.dallevio.app.ui.core.forms

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dallevio.app.ui.core.localizedDigits
import com.dallevio.app.ui.core.localizedUiText
import com.dallevio.app.ui.core.myShopCompactDp
import com.dallevio.app.ui.core.myShopCompactFontSize
import java.util.Locale

fun selectOptionValue(
    valueMap: SnapshotStateMap<String, Any>,
    field: ServerDrivenFormField,
    option: ServerDrivenFormOption
) {
    // Overwrites any earlier value under the field key, so a field holds one selected option at a
    // time.
    valueMap[field.key] = option.value
}

fun selectOptionWithPrice(
    valueMap: SnapshotStateMap<String, Any>,
    field: ServerDrivenFormField,
    option: ServerDrivenFormOption,
    customValueMap: SnapshotStateMap<String, String>,
    price: ServerDrivenPlanBillingPrice
) {
    valueMap[field.key] = option.value
    // Keyed by option value, not field key, so each option keeps its own chosen price code;
    // picking another option leaves earlier entries in place.
    customValueMap[option.value] = price.code
}

@Composable
fun ColumnScope.renderPriceText(
    label: String,
    price: ServerDrivenPlanBillingPrice,
    useLocalDigits: Boolean
) {
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 9f.myShopCompactDp(), vertical = 8f.myShopCompactDp()), verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Text(text = label, maxLines = 1, style = androidx.compose.material3.MaterialTheme.typography.bodySmall.copy(color = WebFormColors.text, fontSize = 13f.myShopCompactFontSize(), fontWeight = FontWeight.SemiBold))
        // A null price draws only the label.
        price.price?.let { amount ->
            // Whole amounts are shown without decimals, others with two.
            val priceNumberText = if ((amount % 1.0) == 0.0) amount.toInt().toString() else String.format(Locale.US, "%.2f", amount)
            // For 12.0 this shows "৳ 12", for 12.5 "৳ 12.50". Locale.US keeps the separator a dot
            // before digits are localized.
            val priceText = "৳ ${localizedDigits(useLocalDigits, priceNumberText)}"
            Text(text = priceText, maxLines = 1, style = androidx.compose.material3.MaterialTheme.typography.bodyMedium.copy(color = WebFormColors.primaryDark, fontSize = 14f.myShopCompactFontSize(), fontWeight = FontWeight.Bold))
        }
    }
}

fun selectOptionValueRow(
    valueMap: SnapshotStateMap<String, Any>,
    field: ServerDrivenFormField,
    option: ServerDrivenFormOption
) {
    valueMap[field.key] = option.value
}

@Composable
fun ColumnScope.renderOptionRow(
    style: ServerDrivenWebStyle,
    selected: Boolean,
    valueMap: SnapshotStateMap<String, Any>,
    field: ServerDrivenFormField,
    option: ServerDrivenFormOption,
    enabled: Boolean,
    useLocalDigits: Boolean
) {
    Row(modifier = Modifier.fillMaxWidth().padding(10f.myShopCompactDp()), verticalAlignment = Alignment.CenterVertically) {
        // While enabled is false the button ignores clicks, so the selection stays unchanged.
        RadioButton(selected = selected, onClick = { selectOptionRadio(valueMap, field, option) }, enabled = enabled, colors = RadioButtonDefaults.colors(selectedColor = style.primary))
        Column(modifier = Modifier.weight(1f).padding(start = 3.dp)) {
            Text(text = localizedUiText(useLocalDigits, option.label), style = androidx.compose.material3.MaterialTheme.typography.bodyMedium.copy(color = WebFormColors.text, fontWeight = FontWeight.SemiBold))
            // Unlike the price block, fractional amounts use Double.toString, so 12.5 shows "৳
            // 12.5", not "৳ 12.50".
            option.price?.let { price ->
                Text(text = "৳ ${localizedDigits(useLocalDigits, if ((price % 1.0) == 0.0) price.toInt().toString() else price.toString())}", style = androidx.compose.material3.MaterialTheme.typography.labelSmall.copy(color = WebFormColors.primaryDark, fontWeight = FontWeight.Bold))
            }
        }
    }
}
