package com.dallevio.app.ui.business

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.dallevio.app.ui.core.localizedDigits
import com.dallevio.app.ui.core.localizedUiText
import com.dallevio.app.ui.core.myShopCompactDp

@Composable
private fun ShopSummaryRow(shopNameState: MutableState<String>, selectedPlanState: MutableState<String>) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(myShopCompactDp(18f)),
        horizontalArrangement = Arrangement.spacedBy(myShopCompactDp(18f)),
        verticalAlignment = Alignment.Top
    ) {
        // Both columns use weight(1f), so the name and the plan each take half of the row width
        // left after spacing.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(myShopCompactDp(5f)),
            horizontalAlignment = Alignment.Start
        ) {
            Text("Shop name", style = MaterialTheme.typography.labelSmall.copy(color = WebIndigo700, fontWeight = androidx.compose.ui.text.font.FontWeight.ExtraBold))
            Text(shopNameText(shopNameState), style = MaterialTheme.typography.titleMedium.copy(color = WebSlate950, fontWeight = androidx.compose.ui.text.font.FontWeight.ExtraBold))
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(myShopCompactDp(5f)),
            horizontalAlignment = Alignment.Start
        ) {
            Text("Selected plan", style = MaterialTheme.typography.labelSmall.copy(color = WebIndigo700, fontWeight = androidx.compose.ui.text.font.FontWeight.ExtraBold))
            Text(selectedPlanText(selectedPlanState), style = MaterialTheme.typography.titleMedium.copy(color = WebSlate950, fontWeight = androidx.compose.ui.text.font.FontWeight.ExtraBold))
        }
    }
}

@Composable
private fun BillingOptionCards(optionsState: MutableState<List<ShopBillingOption>>, isBengali: Boolean, selectedCodeState: MutableState<String>) {
    // Read once before the loop so every card compares against the same code. If no option
    // matches, no card gets the highlighted border.
    val selectedCode = selectedCode(selectedCodeState)
    // Known codes get fixed titles in either language. Any other code falls back to the option's
    // own label through localizedUiText.
    billingOptions(optionsState).forEach { option ->
        val title = when (option.code) {
            "3_months" -> if (isBengali) "৩ মাস" else "3 Months"
            "6_months" -> if (isBengali) "৬ মাস" else "6 Months"
            "12_months" -> if (isBengali) "১২ মাস" else "12 Months"
            "30_days" -> if (isBengali) "৩০ দিন" else "30 Days"
            else -> localizedUiText(isBengali, option.label)
        }
        // The 30_days title already states its length, so that option gets no subtitle. Other
        // codes show one only when durationDays is positive, and Bengali text passes the count
        // through localizedDigits.
        val subtitle = if (option.durationDays > 0 && option.code != "30_days") {
            if (isBengali) "\u09ae\u09c7\u09df\u09be\u09a6: ${localizedDigits(true, option.durationDays.toString())} দিন" else "${option.durationDays} days"
        } else null
        val selected = selectedCode == option.code
        // Tapping writes this option's code into selectedCodeState. The border then marks the
        // chosen card in WebIndigo600 and the rest in WebSlate200.
        Card(
            modifier = Modifier.fillMaxWidth().clickable { setSelectedCode(selectedCodeState, option.code) },
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = WebWhite),
            elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
            border = BorderStroke(1.dp, if (selected) WebIndigo600 else WebSlate200)
        ) {
            BillingOptionCardContent(option, title, subtitle)
        }
    }
}

private val WebSlate950 = Color(0xFF020617)

private val WebSlate200 = Color(0xFFE2E8F0)

private val WebWhite = Color(0xFFFFFFFF)

private val WebIndigo700 = Color(0xFF4338CA)

private val WebIndigo600 = Color(0xFF4F46E5)
