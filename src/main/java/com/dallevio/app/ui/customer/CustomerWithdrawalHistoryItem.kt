/*
 * Adds one full-width card per withdrawal history entry to a lazy list; each card's content comes
 * from CustomerWithdrawalHistoryCard called with the entry and language flag.
 */
package com.dallevio.app.ui.customer

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.ui.Modifier

import org.json.JSONObject

internal fun LazyListScope.customerWithdrawalHistoryItems(
    items: List<JSONObject>,
    languageBangla: Boolean,
) {
    // Each JSON entry becomes its own lazy item, so an empty list adds nothing.
    items(items) { item ->
        Card(Modifier.fillMaxWidth(), content = CustomerWithdrawalHistoryCard(item, languageBangla))
    }
}
