/*
 * Builds a Compose screen where a customer picks a shop and writes a request to it, with every
 * label in Bengali or English through t. All UI state sits in state holders inside the composable
 * and is handed to helper composables and to submitRequest, so they share the values the screen
 * branches on. A first check covers shop loading, a shop error or an empty list. A second chain
 * covers item loading, an item error or the shopSelected flag, and it decides whether the options
 * card or the request form is shown.
 */
package com.dallevio.app.ui.customer

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dallevio.app.data.remote.MyShopApiClient
import com.dallevio.app.ui.core.BackButton
import com.dallevio.app.ui.core.EmptyText
import com.dallevio.app.ui.core.ErrorText
import com.dallevio.app.ui.core.LoadingText
import com.dallevio.app.ui.core.ScreenColumn
import com.dallevio.app.ui.core.ScreenTitle
import com.dallevio.app.ui.core.dashboardMirrorText
import com.dallevio.app.ui.core.myShopCompactDp

@Composable
fun CustomerOrderRequestScreen(
    customerId: String,
    client: MyShopApiClient,
    isBengali: Boolean,
    onBack: () -> Unit,
) {
    // Picks the Bengali or English text for the current language.
    fun t(bangla: String, english: String): String =
        dashboardMirrorText(isBengali, bangla, english)

    // The scope is tied to this composable's lifetime and is passed to the helpers that send
    // requests.
    val scope = rememberCoroutineScope()
    val shopsLoading = remember { mutableStateOf(true) }
    val shopsError = remember { mutableStateOf<String?>(null) }
    val shops = remember { mutableStateOf<List<CustomerShopItem>>(emptyList()) }

    // The chosen shop id and the two text fields use rememberSaveable, so they survive a
    // configuration change. The loading, error and flag holders use plain remember and reset.
    val selectedShopId = rememberSaveable { mutableStateOf("") }

    val requestText = rememberSaveable { mutableStateOf("") }

    val detailText = rememberSaveable { mutableStateOf("") }

    val itemsLoading = remember { mutableStateOf(false) }

    val shopSelected = remember { mutableStateOf(false) }

    val itemsError = remember { mutableStateOf<String?>(null) }

    val optionsLoading = remember { mutableStateOf(false) }

    val requestSent = remember { mutableStateOf(false) }

    val requestError = remember { mutableStateOf<String?>(null) }

    val statusMessage = remember { mutableStateOf<String?>(null) }

    val isSubmitting = remember { mutableStateOf(false) }

    // The outer padding is 16 passed through myShopCompactDp, not a raw dp value.
    ScreenColumn(Modifier.fillMaxSize().padding(myShopCompactDp(16f))) {
        ScreenTitle(
            t("অর্ডার রিকোয়েস্ট", "Order Request"),
            t(
                "আপনার connected Shop-এ নতুন অনুরোধ পাঠান।",
                "Send a request to a connected shop.",
            ),
        )
        // Branch order sets priority: loading is shown first, then an error, and only then the
        // empty-list message. An error therefore hides the list even if shops still holds items.
        when {
            shopsLoading.value -> LoadingText()
            shopsError.value != null -> ErrorText(shopsError.value!!)
            shops.value.isEmpty() -> EmptyText(
                t("কোনো active Shop নেই।", "No active shops available."),
            )
            else -> {
                Text(
                    text = t("১. Shop বেছে নিন", "1. Choose a shop"),
                    style = MaterialTheme.typography.titleMedium,
                )
                // One card is drawn per shop. Each shopOption receives the same selection,
                // loading, flag and error holders that the chain below reads.
                for (item in shops.value) {
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = myShopCompactDp(4f)),
                    ) {
                        shopOption(item, selectedShopId, isBengali, itemsLoading, shopSelected, itemsError)
                    }
                }
                // Item loading and item errors take priority over the selection flag. The options
                // card appears only while shopSelected is false, and the request form replaces it
                // once the flag is true.
                if (itemsLoading.value) {
                    LoadingText()
                } else if (itemsError.value != null) {
                    ErrorText(itemsError.value!!)
                } else if (!shopSelected.value) {
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = myShopCompactDp(12f)),
                    ) {
                        shopRequestOptions(
                            scope,
                            client,
                            customerId,
                            selectedShopId,
                            isBengali,
                            optionsLoading,
                            requestSent,
                            requestError,
                        )
                    }
                } else {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = t("২. কী লাগবে লিখুন", "2. Tell the shop what you need"),
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // The request field grows from four lines to six and then scrolls. The detail
                    // field below it has no line limits and does not affect whether the button is
                    // enabled.
                    OutlinedTextField(
                        value = requestText.value,
                        onValueChange = { requestText.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { requestLabel(isBengali) },
                        minLines = 4,
                        maxLines = 6,
                    )
                    OutlinedTextField(
                        value = detailText.value,
                        onValueChange = { detailText.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { detailLabel(isBengali) },
                    )
                    statusMessage.value?.let {
                        Text(text = it, color = MaterialTheme.colorScheme.primary)
                    }
                    // submitRequest gets the shop-level error holder and the status holder, so any
                    // result it records appears in the shop error branch or in the status text
                    // above.
                    Button(
                        onClick = {
                            submitRequest(
                                scope,
                                isSubmitting,
                                shopsError,
                                statusMessage,
                                requestText,
                                detailText,
                                client,
                                customerId,
                                selectedShopId,
                                isBengali,
                            )
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isSubmitting.value && selectedShopId.value.isNotBlank() && requestText.value.isNotBlank(),
                    ) {
                        // The button content depends on isSubmitting, so it can change while a
                        // submission runs.
                        submitButtonContent(isSubmitting, isBengali)
                    }
                }
            }
        }
        // The back button sits outside the when, so it is drawn under every branch, including
        // loading and error.
        BackButton(onBack)
    }
}
