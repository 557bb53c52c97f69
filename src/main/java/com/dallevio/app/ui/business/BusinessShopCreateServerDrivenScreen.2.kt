package com.dallevio.app.ui.business

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import com.dallevio.app.data.remote.MyShopApiClient
import com.dallevio.app.ui.core.ScreenColumn
import com.dallevio.app.ui.core.myShopCompactDp
import com.dallevio.app.ui.core.forms.ServerDrivenFormContract
import com.dallevio.app.ui.core.forms.toServerDrivenFormContract
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@Composable
fun BusinessShopCreateServerDrivenScreen(
    client: MyShopApiClient,
    token: String,
    languageBangla: Boolean,
    onCreated: (String) -> Unit,
    onBack: () -> Unit
) {
    var loading by remember { mutableStateOf(true) }
    var submitting by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var contract by remember { mutableStateOf<ServerDrivenFormContract?>(null) }
    var paymentLoading by remember { mutableStateOf(false) }
    var paymentRequestId by remember { mutableStateOf<String?>(null) }
    var paymentShopName by remember { mutableStateOf("") }
    var paymentPlanName by remember { mutableStateOf("") }
    var billingOptions by remember { mutableStateOf<List<ShopBillingOption>>(emptyList()) }
    var paymentMethods by remember { mutableStateOf<List<ShopPaymentMethod>>(emptyList()) }
    var selectedBillingCode by remember { mutableStateOf<String?>(null) }
    var requestedBillingCode by remember { mutableStateOf<String?>(null) }
    var selectedPaymentMethod by remember { mutableStateOf<String?>(null) }
    var paymentReference by remember { mutableStateOf("") }
    var paymentSubmitting by remember { mutableStateOf(false) }
    var verificationPending by remember { mutableStateOf(false) }
    var pendingShopName by remember { mutableStateOf("") }
    var pendingPlanName by remember { mutableStateOf("") }
    var pendingRequestId by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    // Keyed on token, so a new token cancels any fetch still running and loads again. Every path
    // ends by clearing loading.
    LaunchedEffect(token) {
        val result = withContext(Dispatchers.IO) { runCatching { client.createShopResult(token) } }
        result
            .onSuccess { response ->
                if (response.statusCode !in 200..299) {
                    error = shopCreateResponseError(response)
                    return@onSuccess
                }

                val root = response.json()
                // A body that is not a JSON object gives an empty code, which falls through to the
                // form branch and fails there with the missing-data message.
                val responseCode = root?.optString("code").orEmpty()
                if (responseCode == "shop_creation_request_pending" || responseCode == "shop_creation_request_awaiting_payment") {
                    val requestData = root?.optJSONObject("data")
                    val request = requestData?.optJSONObject("request")
                    val requestId = request?.optString("request_id").orEmpty()
                    // Only awaiting_payment with payment_required true and a non-blank request_id
                    // goes to payment. Every other pending case, even awaiting_payment without
                    // those, shows verification pending.
                    if (responseCode == "shop_creation_request_awaiting_payment" && requestData?.optBoolean("payment_required") == true && requestId.isNotBlank()) {
                        paymentRequestId = requestId
                        loadPaymentContract(requestId)
                    } else {
                        verificationPending = true
                        pendingShopName = request?.optString("shop_name").orEmpty()
                        pendingRequestId = requestId
                        // org.json's optString turns a JSON null into the text "null", so that
                        // value is skipped in favour of plan_code. With neither present the plan
                        // name is empty.
                        pendingPlanName = request?.optJSONObject("plan")?.let { plan ->
                            plan.optString("plan_name").takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
                                ?: plan.optString("plan_code").takeIf { it.isNotBlank() }
                        }.orEmpty()
                    }
                } else {
                    // error(...) throws IllegalStateException, so a missing data or form object
                    // becomes the shown error message.
                    runCatching {
                        val data = root?.optJSONObject("data") ?: error("Missing Create Shop data")
                        val formJson = data.optJSONObject("form") ?: error("Missing Create Shop form contract")
                        contract = formJson.toServerDrivenFormContract()
                    }.onFailure { error = it.message ?: "Could not load the Shop Create form." }
                }
            }
            .onFailure { error = it.message ?: "Could not load the Shop Create form." }
        loading = false
    }

    val referenceBringIntoView = remember { BringIntoViewRequester() }
    var referenceFocused by remember { mutableStateOf(false) }
    // Bring the focused reference field into view after a short delay.
    LaunchedEffect(referenceFocused) {
        // Keying on referenceFocused cancels a pending delay when focus leaves before it ends, so
        // no scroll happens then.
        if (referenceFocused) {
            delay(180L)
            referenceBringIntoView.bringIntoView()
        }
    }

    ScreenColumn(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .imePadding()
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = myShopCompactDp(16f), vertical = myShopCompactDp(14f))
    ) {
        shopCreateContent()
    }
}
