/*
 * Composable bodies for two cards on the customer order-request screen. One shows a shop's name
 * and current due and lets the customer select it. The other says the selected shop is paused and
 * lets the customer ask the owner to resume. The caller owns every MutableState passed in, so
 * writes made here, such as the selection, picker flag and notice, are seen by other composables
 * using the same holders. Both are ColumnScope extensions, so they must be called inside a Column.
 */
package com.dallevio.app.ui.customer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.dallevio.app.data.remote.MyShopApiClient
import com.dallevio.app.ui.core.money
import com.dallevio.app.ui.core.myShopCompactDp
import kotlinx.coroutines.CoroutineScope

@Composable
private fun ColumnScope.ShopCardContent(
    item: CustomerShopItem,
    selectedShopId: MutableState<String?>,
    useBn: Boolean,
    pickerOpen: MutableState<Boolean>,
    detailsOpen: MutableState<Boolean>,
    notice: MutableState<String?>
) {
    Column(Modifier.padding(myShopCompactDp(14f)), verticalArrangement = Arrangement.spacedBy(myShopCompactDp(5f))) {
        // ifBlank falls back to the shop id when the name is empty or only whitespace, so the card
        // never shows an empty title.
        Text(item.name.ifBlank { item.shopId }, style = MaterialTheme.typography.titleMedium)
        // Only the label changes with useBn; the amount is formatted by money() and prefixed with
        // the taka sign in both languages.
        Text((if (useBn) "বর্তমান Due" else "Current Due") + ": ৳ ${item.due.money()}")
        // A null selection matches no shop, so every card shows the button. Choosing a shop opens
        // the picker, closes details, clears any old notice and records the id, all in one click
        // handler.
        if (item.shopId == selectedShopId.value) Text(if (useBn) "নির্বাচিত Shop" else "Selected shop", color = MaterialTheme.colorScheme.primary) else OutlinedButton({ pickerOpen.value = true; detailsOpen.value = false; notice.value = null; selectedShopId.value = item.shopId }) { Text(if (useBn) "এই Shop বেছে নিন" else "Choose this shop") }
    }
}

// Card shown while the shop is not accepting new orders; lets the customer ask the owner to resume.
@Composable
private fun ColumnScope.ResumeRequestCardContent(
    client: MyShopApiClient,
    scope: CoroutineScope,
    themeName: String,
    selectedShopId: MutableState<String?>,
    useBn: Boolean,
    notice: MutableState<String?>,
    sending: MutableState<Boolean>,
    resumeRequestAlreadySent: MutableState<Boolean>
) {
    Column(Modifier.padding(myShopCompactDp(16f)), verticalArrangement = Arrangement.spacedBy(myShopCompactDp(10f))) {
        Text(
            if (useBn) "দোকানটি আপাতত নতুন অর্ডার নিচ্ছে না" else "This shop is temporarily not accepting new orders.",
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.titleMedium
        )
        Text(
            if (useBn) "আপনি চাইলে দোকান মালিককে আবার অর্ডার চালু করার অনুরোধ জানাতে পারেন।" else "You can ask the shop owner to resume accepting new order requests.",
            style = MaterialTheme.typography.bodyMedium
        )
        // The notice line is drawn only when a message is set; the shop card clears it whenever a
        // new shop is chosen.
        notice.value?.let {
            Text(it, color = MaterialTheme.colorScheme.primary)
        }
        // Disabled while sending is true or resumeRequestAlreadySent is true, so repeated taps
        // cannot start overlapping requests.
        Button(
            onClick = { submitOrderRequest(scope, sending, notice, client, themeName, selectedShopId, resumeRequestAlreadySent, useBn) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !sending.value && !resumeRequestAlreadySent.value,
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFF3730A3),
                contentColor = Color.White,
                disabledContainerColor = Color(0xFFD1D5DB),
                disabledContentColor = Color(0xFF1F2937)
            )
        ) { OrderButtonLabel(sending, resumeRequestAlreadySent, useBn) }
    }
}
