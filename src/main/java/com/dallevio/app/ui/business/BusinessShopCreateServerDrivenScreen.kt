/*
 * Drives the native Compose flow for creating a shop, from a form described by the server, through
 * an optional paid step, to a pending-verification notice. On entry the screen fetches the
 * creation form. The response code then routes it to one of three places: a pending card, the
 * payment step (loading the payment contract for an existing request), or the parsed form
 * contract. Form submission and payment submission run as top-level functions that receive the
 * screen's MutableState holders, launch network calls on Dispatchers.IO in the screen's coroutine
 * scope, and write results back into those holders. The screen's when block reads those holders to
 * choose which panel to show, so the order of its branches decides what wins when several flags
 * are set.
 */
package com.dallevio.app.ui.business

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.dallevio.app.data.remote.ApiResponse
import com.dallevio.app.data.remote.MyShopApiClient
import com.dallevio.app.ui.core.BackButton
import com.dallevio.app.ui.core.ErrorText
import com.dallevio.app.ui.core.LoadingText
import com.dallevio.app.ui.core.ScreenColumn
import com.dallevio.app.ui.core.forms.ServerDrivenFormContract
import com.dallevio.app.ui.core.forms.ServerDrivenNativeForm
import com.dallevio.app.ui.core.forms.toServerDrivenFormContract
import com.dallevio.app.ui.core.localizedDigits
import com.dallevio.app.ui.core.localizedUiPair
import com.dallevio.app.ui.core.localizedUiText
import com.dallevio.app.ui.core.myShopCompactDp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// Colours used by the web-styled cards of the shop creation screen.
private val WebSlate950 = Color(0xFF020617)
private val WebSlate500 = Color(0xFF64748B)
private val WebSlate200 = Color(0xFFE2E8F0)
private val WebWhite = Color(0xFFFFFFFF)
private val WebIndigo700 = Color(0xFF4338CA)
private val WebIndigo600 = Color(0xFF4F46E5)
private val WebIndigo100 = Color(0xFFE0E7FF)
private val WebIndigo50 = Color(0xFFEEF2FF)
private val WebEmerald700 = Color(0xFF047857)
private val WebEmerald600 = Color(0xFF059669)
private val WebEmerald200 = Color(0xFFA7F3D0)
private val WebEmerald50 = Color(0xFFECFDF5)
private val WebAmber900 = Color(0xFF78350F)
private val WebAmber200 = Color(0xFFFDE68A)
private val WebAmber50 = Color(0xFFFFFBEB)

/** Server-provided "message" if present and non-blank, otherwise a generic HTTP status message. */
private fun shopCreateResponseError(response: ApiResponse): String {
    // Any exception while reading the body, such as a response that is not JSON, becomes null, so
    // the HTTP fallback below applies instead of the caller failing; a null body or missing
    // message also ends up blank.
    val parsed = runCatching { response.json()?.stringOrDefault("message").orEmpty() }.getOrNull()
    if (!parsed.isNullOrBlank()) return parsed
    // Example: a 503 with an empty body, or with a blank message, yields "Request failed (HTTP
    // 503).".
    return "Request failed (HTTP ${response.statusCode})."
}

/**
 * Turns the billing_options array into ShopBillingOption values in server order; a null array
 * gives an empty list, which keeps the payment Submit button disabled.
 */
private fun parseBillingOptions(array: JSONArray?): List<ShopBillingOption> {
    if (array == null) return emptyList()
    return buildList {
        for (i in 0 until array.length()) {
            // Entries that are not JSON objects are skipped rather than failing the whole list.
            val o = array.optJSONObject(i) ?: continue
            val code = o.optString("billing_code")
            // An option without a billing_code can't be selected or sent, so it is dropped; a
            // missing duration_days reads as 0 and a missing price as 0.0, and a 0 duration hides
            // the days subtitle on the billing cards.
            if (code.isBlank()) continue
            add(
                ShopBillingOption(
                    code = code,
                    label = o.optString("label"),
                    durationDays = o.optInt("duration_days"),
                    price = o.optDouble("price", 0.0),
                ),
            )
        }
    }
}

/**
 * Builds the payment-method list the same way, keeping server order; a null array yields an empty
 * list, which keeps the payment Submit button disabled.
 */
private fun parsePaymentMethods(array: JSONArray?): List<ShopPaymentMethod> {
    if (array == null) return emptyList()
    return buildList {
        for (i in 0 until array.length()) {
            val o = array.optJSONObject(i) ?: continue
            val code = o.optString("code")
            // A method needs a code because the code is what selection stores and what
            // submitPayment sends as payment_method.
            if (code.isBlank()) continue
            // Blank values and the literal string "null" count as missing.
            val details = o.optString("payment_details").trim().takeIf { it.isNotEmpty() && !it.equals("null", true) }
            // The display name falls back to the code, so {"code":"cash","name":"null"} shows
            // "cash"; optString returns the text "null" for a JSON null, which is why that text is
            // treated as absent.
            add(
                ShopPaymentMethod(
                    code = code,
                    name = o.optString("name").trim().takeIf { it.isNotEmpty() && !it.equals("null", true) } ?: code,
                    details = details,
                ),
            )
        }
    }
}

/**
 * Owns every piece of screen state as remembered MutableState holders and passes the holders
 * themselves, not their values, to the loader and submit functions, so coroutine results land back
 * in composition. The panel shown is chosen from these holders in a fixed priority order inside
 * the when block below.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun BusinessShopCreateServerDrivenScreen(
    client: MyShopApiClient,
    token: String,
    languageBangla: Boolean,
    onCreated: (String) -> Unit,
    onBack: () -> Unit
) {
    // Starts true, so the first frame shows LoadingText until the form fetch below finishes.
    val loading = remember { mutableStateOf(true) }
    val submitting = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Stays null until the form contract parses; a null contract together with an error selects
    // the standalone error branch.
    val contract = remember { mutableStateOf<ServerDrivenFormContract?>(null) }
    val paymentLoading = remember { mutableStateOf(false) }
    // Non-null means the user is in the payment step: it selects the payment branch and is the
    // request id that submitPayment sends to.
    val paymentRequestId = remember { mutableStateOf<String?>(null) }
    val paymentShopName = remember { mutableStateOf("") }
    val paymentPlanName = remember { mutableStateOf("") }
    // Filled only by loadPaymentContract; while either this list or the payment-method list is
    // empty, the payment Submit button stays disabled.
    val billingOptions = remember { mutableStateOf<List<ShopBillingOption>>(emptyList()) }
    val paymentMethods = remember { mutableStateOf<List<ShopPaymentMethod>>(emptyList()) }
    val selectedBillingCode = remember { mutableStateOf("") }
    // Billing code picked in the form (the payload's billing_code); loadPaymentContract prefers it
    // when choosing the initial billing selection.
    val requestedBillingCode = remember { mutableStateOf("") }
    // Code of the chosen payment method, defaulted to the first method returned by
    // loadPaymentContract.
    val selectedPaymentMethod = remember { mutableStateOf("") }
    val paymentReference = remember { mutableStateOf("") }
    // Disables the reference field and the Submit button while a payment submission runs.
    val paymentSubmitting = remember { mutableStateOf(false) }
    val paymentSubmitted = remember { mutableStateOf(false) }
    // Takes priority over the payment step in the when block, so setting it hides any payment UI.
    val verificationPending = remember { mutableStateOf(false) }
    val pendingShopName = remember { mutableStateOf("") }
    val pendingPlanName = remember { mutableStateOf("") }
    val pendingRequestId = remember { mutableStateOf("") }
    // Scope tied to this composable; coroutines launched by the loader and submit functions are
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()

    // Runs once per token value; a new token restarts the fetch and cancels one still running. The
    // network call moves to Dispatchers.IO, while the state writes below run back on the effect's
    // coroutine.
    LaunchedEffect(token) {
        val result = withContext(Dispatchers.IO) { fetchCreateShopForm(client, token) }
        result
            .onSuccess { response ->
                if (response.statusCode !in 200..299) {
                    error.value = shopCreateResponseError(response)
                    return@onSuccess
                }

                val root = response.json()
                // If the body does not parse, the code is empty and the form path below reports
                // the missing data.
                val responseCode = root?.optString("code").orEmpty()
                // An open creation request replaces the form: depending on the code, the user
                // either pays for it or waits for it.
                if (responseCode == "shop_creation_request_pending" || responseCode == "shop_creation_request_awaiting_payment") {
                    val requestData = root?.optJSONObject("data")
                    val request = requestData?.optJSONObject("request")
                    val requestId = request?.optString("request_id").orEmpty()
                    // The payment step opens only when all three conditions hold. An
                    // awaiting_payment response with payment_required not true, or without a
                    // request_id, falls through to the pending card instead.
                    if (responseCode == "shop_creation_request_awaiting_payment" && requestData?.optBoolean("payment_required") == true && requestId.isNotBlank()) {
                        paymentRequestId.value = requestId
                        // loadPaymentContract sets paymentLoading before it launches, so the
                        // payment branch shows LoadingText even though loading is cleared below
                        // before the contract arrives.
                        loadPaymentContract(
                            scope, paymentLoading, error, client, token, paymentShopName, paymentPlanName, billingOptions,
                            paymentMethods, requestedBillingCode, selectedBillingCode, selectedPaymentMethod, requestId
                        )
                    } else {
                        verificationPending.value = true
                        pendingShopName.value = request?.optString("shop_name").orEmpty()
                        pendingRequestId.value = requestId
                        pendingPlanName.value = requestPlanName(request)
                    }
                } else {
                    // A missing data or form object throws through error(), and that message, or
                    // the message of a parse failure, becomes the screen error.
                    runCatching {
                        val data = root?.optJSONObject("data") ?: error("Missing Create Shop data")
                        val formJson = data.optJSONObject("form") ?: error("Missing Create Shop form contract")
                        contract.value = formJson.toServerDrivenFormContract()
                    }.onFailure { error.value = it.message ?: "Could not load the Shop Create form." }
                }
            }
            .onFailure { error.value = it.message ?: "Could not load the Shop Create form." }
        // Cleared after success and failure alike, so the when block moves past LoadingText.
        loading.value = false
    }

    // Lets the reference field ask the enclosing scrolling column to scroll it onto the screen.
    val referenceBringIntoView = remember { BringIntoViewRequester() }
    val referenceFocused = remember { mutableStateOf(false) }
    // Bring the focused reference field into view after a short delay.
    LaunchedEffect(referenceFocused.value) {
        // Because the effect is keyed on the focus flag, losing focus within the 180 ms delay
        // cancels the pending scroll.
        if (referenceFocused.value) {
            delay(180L)
            referenceBringIntoView.bringIntoView()
        }
    }

    // Scrolls vertically and pads for the keyboard and the system bars, so the reference field and
    // the buttons below it can be scrolled into reach while the keyboard is open.
    ScreenColumn(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .imePadding()
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = myShopCompactDp(16f), vertical = myShopCompactDp(14f))
    ) {
        // Branch priority: loading, then pending verification, then the payment step, then the
        // standalone error, then the form.
        when {
            loading.value -> {
                LoadingText()
            }

            // Pending verification is checked before the payment step, so the pending card replaces
            // the payment form even when a request is already loaded.
            verificationPending.value -> {
                // Amber card for a request that awaits Admin verification, filled from the pending
                // holders set by the form fetch or by submit.
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(18.dp),
                    colors = CardDefaults.cardColors(containerColor = WebAmber50),
                    elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
                    border = BorderStroke(1.dp, WebAmber200)
                ) {
                    VerificationPendingCardContent(languageBangla, pendingShopName, pendingPlanName, pendingRequestId)
                }
            }
            paymentRequestId.value != null -> {
                // While the payment contract loads, the payment UI is held back behind the loading
                // text.
                if (paymentLoading.value) {
                    LoadingText()
                } else if (paymentSubmitted.value) {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(18.dp),
                        colors = CardDefaults.cardColors(containerColor = WebEmerald50),
                        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
                        border = BorderStroke(1.dp, WebEmerald200)
                    ) {
                        PaymentSubmittedCardContent(languageBangla)
                    }
                } else {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(myShopCompactDp(16f))
                    ) {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(myShopCompactDp(5f))
                        ) {
                            Text(
                                text = "Complete Shop Payment",
                                style = MaterialTheme.typography.headlineSmall.copy(
                                    color = WebSlate950,
                                    fontWeight = FontWeight.ExtraBold
                                )
                            )
                            Text(
                                text = localizedUiPair(
                                    languageBangla,
                                    "Payment details submit করুন। Admin approve করার পর Shop তৈরি হবে।",
                                    "Submit your payment details. Your Shop will be created only after Admin approves the payment."
                                ),
                                style = MaterialTheme.typography.bodyMedium.copy(
                                    color = WebSlate500,
                                    fontWeight = FontWeight.Medium
                                )
                            )
                        }

                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(18.dp),
                            colors = CardDefaults.cardColors(containerColor = WebIndigo50),
                            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
                            border = BorderStroke(1.dp, WebIndigo100)
                        ) {
                            // Shows the shop name and plan label written by loadPaymentContract;
                            // both are empty strings until it succeeds.
                            ShopSummaryRow(paymentShopName, paymentPlanName)
                        }

                        WebSection(
                            title = if (languageBangla) "পেমেন্টের মেয়াদ নির্বাচন করুন" else "Choose billing period",
                            subtitle = if (languageBangla) "এই প্ল্যানের জন্য একটি মেয়াদ নির্বাচন করুন।" else "Select a billing option available for this plan."
                        ) {
                            // Tapping a card writes its code into selectedBillingCode, which
                            // submitPayment sends as billing_code.
                            BillingOptionCards(billingOptions, languageBangla, selectedBillingCode)
                        }

                        WebSection(
                            title = "Choose payment method",
                            subtitle = "Payment methods are configured by Admin."
                        ) {
                            // Selection is stored as the method code, and the first method is
                            // preselected after the contract loads.
                            PaymentMethodRows(paymentMethods, selectedPaymentMethod)
                        }

                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(16.dp),
                            colors = CardDefaults.cardColors(containerColor = WebWhite),
                            elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
                            border = BorderStroke(1.dp, WebSlate200)
                        ) {
                            // Passes false for the label flag, so the field label reads
                            // "Transaction ID / Payment Reference".
                            PaymentReferenceInput(false, referenceBringIntoView, paymentReference, referenceFocused, paymentSubmitting)
                        }

                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(14.dp),
                            colors = CardDefaults.cardColors(containerColor = WebAmber50),
                            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
                            border = BorderStroke(1.dp, WebAmber200)
                        ) {
                            PaymentVerificationNotice(languageBangla)
                        }

                        // Errors in the payment step, from the contract load or from the
                        // submission, show here above the buttons.
                        error.value?.let { ErrorText(it) }

                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.spacedBy(myShopCompactDp(10f))
                        ) {
                            // Cancel calls the same onBack callback as the BackButton at the
                            // bottom of the screen.
                            OutlinedButton(
                                onClick = onBack,
                                modifier = Modifier.weight(1f),
                                shape = RoundedCornerShape(14.dp),
                                content = BusinessShopCreateLabels.cancelButtonLabel
                            )

                            // State holders are passed as objects, not as their values, so they are
                            // not keys here. Only a change to languageBangla, scope, client or token
                            // rebuilds the cached action.
                            val onSubmit = remember(languageBangla, scope, client, token) {
                                paymentSubmitAction(
                                    languageBangla, scope, paymentRequestId, selectedBillingCode, selectedPaymentMethod,
                                    error, paymentReference, paymentSubmitting, client, token, paymentSubmitted
                                )
                            }

                            // Submit needs all four conditions: no submission in flight, at least one
                            // billing option, at least one payment method, and a reference that is
                            // not blank. Whitespace alone, such as "  ", keeps it disabled.
                            Button(
                                onClick = onSubmit,
                                enabled = !paymentSubmitting.value &&
                                    billingOptions.value.isNotEmpty() &&
                                    paymentMethods.value.isNotEmpty() &&
                                    paymentReference.value.isNotBlank(),
                                modifier = Modifier.weight(1.7f),
                                shape = RoundedCornerShape(14.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = WebIndigo600),
                                content = BusinessShopCreateLabels.submitPaymentButtonLabel
                            )
                        }
                    }
                }
            }
            // An error is shown on its own only when there is no server-driven form. When a form
            // exists, the same message goes to it instead.
            error.value != null && contract.value == null -> {
                ErrorText(error.value!!)
            }
            else -> {
                contract.value?.let { form ->
                    // The form action receives the holders that select the earlier branches
                    // (payment request, payment loading, verification pending and its details). The
                    // action is rebuilt only when a listed key changes, including onCreated.
                    val onFormSubmit = remember(scope, client, token, languageBangla, onCreated) {
                        shopSubmitAction(
                            scope, requestedBillingCode, submitting, error, client, token, languageBangla, onCreated,
                            paymentRequestId, paymentLoading, paymentShopName, paymentPlanName, billingOptions,
                            paymentMethods, selectedBillingCode, selectedPaymentMethod, verificationPending,
                            pendingShopName, pendingRequestId, pendingPlanName
                        )
                    }
                    // loading is fixed to false because this branch is reached only after the form
                    // fetch has finished; submitting and error come from the holders that the
                    // submit path updates.
                    ServerDrivenNativeForm(
                        contract = form,
                        loading = false,
                        submitting = submitting.value,
                        error = error.value,
                        languageBangla = languageBangla,
                        onSubmit = onFormSubmit
                    )
                }
            }
        }

        // Drawn below every branch, so the back control stays available in every state.
        Spacer(Modifier.height(8.dp))
        BackButton(onBack)
    }
}

/**
 * Fetches the payment contract for one creation request, then fills the summary, the billing and
 * method lists, and the default selections. The loading flag is set and the old error cleared
 * before the launch, so callers show the loading state at once.
 */
private fun loadPaymentContract(
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    apiClient: MyShopApiClient,
    accessToken: String,
    paymentShopName: MutableState<String>,
    paymentPlanName: MutableState<String>,
    billingOptions: MutableState<List<ShopBillingOption>>,
    paymentMethods: MutableState<List<ShopPaymentMethod>>,
    requestedBillingCode: MutableState<String>,
    selectedBillingCode: MutableState<String>,
    selectedPaymentMethod: MutableState<String>,
    shopCreateRequestId: String
) {
    isLoading.value = true
    errorMessage.value = null
    scope.launch {
        val result = withContext(Dispatchers.IO) {
            fetchPaymentContract(apiClient, accessToken, shopCreateRequestId)
        }
        result.onSuccess { response ->
            if (response.statusCode in 200..299) {
                // A missing data or request object throws and is reported as the error, leaving
                // the lists from any earlier load as they were.
                runCatching {
                    val root = response.json()
                    val data = root?.optJSONObject("data") ?: error("Missing payment data")
                    val request = data.optJSONObject("request") ?: error("Missing payment request")
                    // Example for the plan label chain below:
                    // {"plan_name":"null","name":"Pro","plan_code":"pro"} ends as "Pro", and with
                    // all three blank the label is empty.
                    paymentShopName.value = request.optString("shop_name")
                    // Plan label falls back from plan_name to name to plan_code.
                    paymentPlanName.value = request.optJSONObject("plan")
                        ?.optString("plan_name")
                        ?.takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
                        ?: request.optJSONObject("plan")
                            ?.optString("name")
                            ?.takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
                        ?: request.optJSONObject("plan")
                            ?.optString("plan_code")
                            ?.takeIf { it.isNotBlank() }
                            .orEmpty()
                    billingOptions.value = parseBillingOptions(data.optJSONArray("billing_options"))
                    paymentMethods.value = parsePaymentMethods(data.optJSONArray("payment_methods"))
                    // Keeps the requested billing code if it is offered, else takes the first
                    // option, else none (""). Requesting "yearly" when only "monthly" is offered
                    // selects "monthly".
                    val preferredBilling = billingOptions.value.firstOrNull { it.code == requestedBillingCode.value }
                    selectedBillingCode.value = preferredBilling?.code
                        ?: billingOptions.value.firstOrNull()?.code.orEmpty()
                    // Defaults to the first payment method, or none ("") when none is returned.
                    selectedPaymentMethod.value = paymentMethods.value.firstOrNull()?.code.orEmpty()
                }.onFailure { throwable ->
                    errorMessage.value = throwable.message ?: "Could not load payment details."
                }
            } else {
                errorMessage.value = shopCreateResponseError(response)
            }
        }.onFailure { throwable ->
            errorMessage.value = throwable.message ?: "Could not load payment details."
        }
        // Runs after the success and failure paths alike once the call returns, so the payment
        // branch does not stay on LoadingText after a finished call.
        isLoading.value = false
    }
}

/**
 * Plan label for the pending card: plan_name unless it is blank or "null", else plan_code, else
 * empty. Unlike the payment summary, it ignores the plan's name field, so
 * {"plan_name":"","name":"Pro","plan_code":"pro"} gives "pro".
 */
private fun requestPlanName(request: JSONObject?): String =
    request?.optJSONObject("plan")?.let { plan ->
        plan.optString("plan_name").takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
            ?: plan.optString("plan_code").takeIf { it.isNotBlank() }
    }.orEmpty()

/**
 * Sends the filled form. The free plan answers with the created shop; a paid plan answers with a
 * creation request that awaits payment, whose payment contract is then loaded; a request awaiting
 * Admin verification shows as pending.
 */
internal fun submit(
    scope: CoroutineScope,
    requestedBillingCode: MutableState<String>,
    submitting: MutableState<Boolean>,
    error: MutableState<String?>,
    client: MyShopApiClient,
    token: String,
    languageBangla: Boolean,
    onCreated: (String) -> Unit,
    paymentRequestId: MutableState<String?>,
    paymentLoading: MutableState<Boolean>,
    paymentShopName: MutableState<String>,
    paymentPlanName: MutableState<String>,
    billingOptions: MutableState<List<ShopBillingOption>>,
    paymentMethods: MutableState<List<ShopPaymentMethod>>,
    selectedBillingCode: MutableState<String>,
    selectedPaymentMethod: MutableState<String>,
    verificationPending: MutableState<Boolean>,
    pendingShopName: MutableState<String>,
    pendingRequestId: MutableState<String>,
    pendingPlanName: MutableState<String>,
    payload: JSONObject,
) {
    // The submitting flag and the cleared error are set before the launch, so the form reflects
    // the in-flight state on the next frame.
    submitting.value = true
    error.value = null
    // The payment step preselects the billing option picked on the plan card.
    requestedBillingCode.value = payload.optString("billing_code")
    scope.launch {
        val result = withContext(Dispatchers.IO) { createShop(client, token, payload) }
        // Cleared as soon as the call returns, before the response is classified, whatever the
        // outcome.
        submitting.value = false
        result
            .onSuccess { response ->
                val root = response.json()
                val data = root?.optJSONObject("data")
                val request = data?.optJSONObject("request")
                val requestId = request?.optString("request_id").orEmpty()
                val shopId = data?.optJSONObject("shop")?.optString("shop_id").orEmpty()
                // Order matters: an error status wins, then a created shop id beats a payment
                // requirement, and the pending code is checked last. Example: a 2xx with
                // payment_required true but a blank request_id skips the payment branch and,
                // without the pending code, reports the message or "Request failed (HTTP 200).".
                when {
                    response.statusCode !in 200..299 -> error.value = shopCreateResponseError(response)
                    // Only a non-blank shop_id under data.shop counts as created, and onCreated
                    // receives that id.
                    shopId.isNotBlank() -> onCreated(shopId)
                    data?.optBoolean("payment_required") == true && requestId.isNotBlank() -> {
                        paymentRequestId.value = requestId
                        // Reuses the requested billing code set above, so the billing option
                        // picked in the form is preselected if the contract offers it.
                        loadPaymentContract(
                            scope, paymentLoading, error, client, token, paymentShopName, paymentPlanName, billingOptions,
                            paymentMethods, requestedBillingCode, selectedBillingCode, selectedPaymentMethod, requestId
                        )
                    }
                    root?.optString("code") == "shop_creation_request_pending" -> {
                        verificationPending.value = true
                        pendingShopName.value = request?.optString("shop_name").orEmpty()
                        pendingRequestId.value = requestId
                        pendingPlanName.value = requestPlanName(request)
                    }
                    else -> error.value = shopCreateResponseError(response)
                }
            }
            .onFailure {
                // Network or client exceptions show their own message, falling back to a localized
                // text when they have none.
                error.value = it.message ?: localizedUiPair(languageBangla, "Shop তৈরি করা যায়নি।", "Shop could not be created.")
            }
    }
}

/**
 * Sends the chosen billing option, payment method and reference for the creation request. The
 * request then waits for Admin verification; the Shop is not created here.
 */
internal fun submitPayment(
    languageBangla: Boolean,
    scope: CoroutineScope,
    paymentRequestId: MutableState<String?>,
    selectedBillingCode: MutableState<String>,
    selectedPaymentMethod: MutableState<String>,
    error: MutableState<String?>,
    paymentReference: MutableState<String>,
    submitting: MutableState<Boolean>,
    client: MyShopApiClient,
    token: String,
    paymentSubmitted: MutableState<Boolean>,
) {
    // Without a request id nothing is sent, and the submitting flag and the error are left
    // unchanged.
    val requestId = paymentRequestId.value ?: return
    submitting.value = true
    error.value = null
    // The reference is trimmed before sending, so "  TX123 " goes out as "TX123"; the billing and
    // method codes are sent exactly as selected.
    val payload = JSONObject()
        .put("billing_code", selectedBillingCode.value)
        .put("payment_method", selectedPaymentMethod.value)
        .put("payment_reference", paymentReference.value.trim())
    scope.launch {
        val result = withContext(Dispatchers.IO) { submitPaymentRequest(client, token, requestId, payload) }
        result
            .onSuccess { response ->
                if (response.statusCode in 200..299) {
                    // A 2xx switches the payment branch to the confirmation card.
                    paymentSubmitted.value = true
                } else {
                    error.value = shopCreateResponseError(response)
                }
            }
            .onFailure {
                error.value = it.message ?: localizedUiPair(languageBangla, "Payment জমা দেওয়া যায়নি।", "Could not submit the payment.")
            }
        // Reset after either outcome, which re-enables the reference field and the Submit button.
        submitting.value = false
    }
}

private enum class WebDropdownId { DISTRICT, UPAZILA, UNION, POST_OFFICE, VILLAGE, BUSINESS_TYPE, CATEGORY, BRANCH, WARD }

/**
 * Body of the amber pending card. The shop, plan and request id lines appear only when their
 * values are not blank, so a response without them still shows the title, the message and the
 * status.
 */
@Composable
private fun ColumnScope.VerificationPendingCardContent(
    isBengali: Boolean,
    shopNameState: MutableState<String>,
    planState: MutableState<String>,
    requestIdState: MutableState<String>,
) {
    Column(
        modifier = Modifier.padding(18f.myShopCompactDp()),
        verticalArrangement = Arrangement.spacedBy(10f.myShopCompactDp()),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            localizedUiPair(
                isBengali,
                "Shop Creation Payment যাচাইয়ের অপেক্ষায়",
                "Shop Creation Verification Pending",
            ),
            style = MaterialTheme.typography.titleMedium.copy(color = WebAmber900, fontWeight = FontWeight.ExtraBold),
        )
        Text(
            localizedUiPair(
                isBengali,
                "আপনার payment request Admin-এর যাচাইয়ের অপেক্ষায় আছে। Approve অথবা Reject না হওয়া পর্যন্ত নতুন Shop তৈরি করা যাবে না।",
                "Your payment request is waiting for Admin verification. You cannot create another Shop until this request is approved or rejected.",
            ),
            color = WebAmber900,
        )
        if (shopNameState.value.isNotBlank()) {
            Text("Shop: ${shopNameState.value}", style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold))
        }
        if (planState.value.isNotBlank()) {
            Text("Plan: ${planState.value}")
        }
        if (requestIdState.value.isNotBlank()) {
            Text("Request ID: ${requestIdState.value}", style = MaterialTheme.typography.labelSmall)
        }
        Text(
            localizedUiPair(
                isBengali,
                "Status: Pending Admin Verification",
                "Status: Pending Admin Verification",
            ),
            style = MaterialTheme.typography.labelLarge.copy(color = WebAmber900, fontWeight = FontWeight.ExtraBold),
        )
    }
}

/**
 * Body of the green card shown after a 2xx payment submission.
 */
@Composable
private fun ColumnScope.PaymentSubmittedCardContent(isBengali: Boolean) {
    Column(
        modifier = Modifier.padding(18f.myShopCompactDp()),
        verticalArrangement = Arrangement.spacedBy(8f.myShopCompactDp()),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            localizedUiPair(
                isBengali,
                "Payment যাচাইয়ের জন্য জমা হয়েছে",
                "Payment submitted for verification",
            ),
            color = WebEmerald700,
            fontWeight = FontWeight.ExtraBold,
        )
        Text(
            localizedUiPair(
                isBengali,
                "Admin payment approve করার পর Shop তৈরি হবে।",
                "The Shop will be created after Admin approves the payment.",
            ),
            color = WebEmerald700,
        )
    }
}

/**
 * Shows the shop name and the plan side by side in two equally weighted columns; the values are
 * read from the holders, so the row updates when the contract load writes them.
 */
@Composable
private fun ShopSummaryRow(shopNameState: MutableState<String>, selectedPlanState: MutableState<String>) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(myShopCompactDp(18f)),
        horizontalArrangement = Arrangement.spacedBy(myShopCompactDp(18f)),
        verticalAlignment = Alignment.Top
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(myShopCompactDp(5f)),
            horizontalAlignment = Alignment.Start
        ) {
            Text("Shop name", style = MaterialTheme.typography.labelSmall.copy(color = WebIndigo700, fontWeight = androidx.compose.ui.text.font.FontWeight.ExtraBold))
            Text(shopNameState.value, style = MaterialTheme.typography.titleMedium.copy(color = WebSlate950, fontWeight = androidx.compose.ui.text.font.FontWeight.ExtraBold))
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(myShopCompactDp(5f)),
            horizontalAlignment = Alignment.Start
        ) {
            Text("Selected plan", style = MaterialTheme.typography.labelSmall.copy(color = WebIndigo700, fontWeight = androidx.compose.ui.text.font.FontWeight.ExtraBold))
            Text(selectedPlanState.value, style = MaterialTheme.typography.titleMedium.copy(color = WebSlate950, fontWeight = androidx.compose.ui.text.font.FontWeight.ExtraBold))
        }
    }
}

/**
 * Renders one selectable card per billing option, and the selected card gets an indigo border.
 * Known codes get fixed localized titles; any other code uses its server label through
 * localizedUiText.
 */
@Composable
private fun BillingOptionCards(optionsState: MutableState<List<ShopBillingOption>>, isBengali: Boolean, selectedCodeState: MutableState<String>) {
    val selectedCode = selectedCodeState.value
    optionsState.value.forEach { option ->
        val title = when (option.code) {
            "3_months" -> if (isBengali) "৩ মাস" else "3 Months"
            "6_months" -> if (isBengali) "৬ মাস" else "6 Months"
            "12_months" -> if (isBengali) "১২ মাস" else "12 Months"
            "30_days" -> if (isBengali) "৩০ দিন" else "30 Days"
            else -> localizedUiText(isBengali, option.label)
        }
        // The days subtitle is skipped for a zero or missing duration and for "30_days", whose
        // title already states the length. Example: "6_months" with duration_days 180 gives the
        // title "6 Months" and the subtitle "180 days".
        val subtitle = if (option.durationDays > 0 && option.code != "30_days") {
            if (isBengali) "\u09ae\u09c7\u09df\u09be\u09a6: ${localizedDigits(true, option.durationDays.toString())} দিন" else "${option.durationDays} days"
        } else null
        val selected = selectedCode == option.code
        // Clicking writes the option code to the shared holder, which recomposes every card with
        // its new border.
        Card(
            modifier = Modifier.fillMaxWidth().clickable { selectedCodeState.value = option.code },
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = WebWhite),
            elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
            border = BorderStroke(1.dp, if (selected) WebIndigo600 else WebSlate200)
        ) {
            BillingOptionCardContent(option, title, subtitle)
        }
    }
}

/**
 * Lays out the title and optional subtitle on the left and the price on the right. The price
 * prints the Double as it stands, so a server price of 500 shows as "৳ 500.0".
 */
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
            if (subtitle != null) {
                Text(
                    subtitle,
                    style = MaterialTheme.typography.bodySmall.copy(color = WebSlate500)
                )
            }
        }
        Text(
            "৳ ${option.price}",
            style = MaterialTheme.typography.titleMedium.copy(
                color = WebIndigo700,
                fontWeight = FontWeight.ExtraBold
            )
        )
    }
}

/**
 * Lays out payment methods two per row in server order; three methods give a row of two cards and
 * a row of one card plus a spacer. IntrinsicSize.Min on the row, together with fillMaxHeight on
 * each card, gives both cards in a row the height of the taller one.
 */
@Composable
private fun PaymentMethodRows(
    methodsState: MutableState<List<ShopPaymentMethod>>,
    selectedState: MutableState<String>
) {
    methodsState.value.chunked(2).forEach { rowMethods ->
        Row(
            modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(myShopCompactDp(8f)),
            verticalAlignment = Alignment.Top
        ) {
            rowMethods.forEach { method ->
                val selected = selectedState.value == method.code
                // The click lambda is remembered per method, so each card keeps a stable onClick
                // across recompositions.
                val onClick = remember(method) { { selectedState.value = method.code } }
                Card(
                    modifier = Modifier.weight(1f).fillMaxHeight().clickable(onClick = onClick),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = WebWhite),
                    elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
                    border = BorderStroke(1.dp, if (selected) WebEmerald600 else WebSlate200)
                ) {
                    PaymentMethodSummary(method = method)
                }
            }
            // Fill an incomplete last row so the cards keep equal widths.
            repeat(2 - rowMethods.size) { Spacer(Modifier.weight(1f)) }
        }
    }
}

/**
 * Card content showing a payment method's name and, if present, its details.
 */
@Composable
private fun ColumnScope.PaymentMethodSummary(
    method: ShopPaymentMethod
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(myShopCompactDp(12f)),
        verticalArrangement = Arrangement.spacedBy(myShopCompactDp(4f)),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = method.name,
            style = MaterialTheme.typography.titleMedium.copy(
                color = WebSlate950, 
                fontWeight = FontWeight.ExtraBold
            )
        )
        // details is null when the server sent nothing usable, so no empty text line is drawn.
        method.details?.let { details ->
            Text(
                text = details,
                style = MaterialTheme.typography.bodySmall.copy(color = WebSlate500)
            )
        }
    }
}

/**
 * Payment reference text field — used in both Grid and LazyColumn layouts.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ColumnScope.PaymentReferenceInput(
    isSimpleLabel: Boolean,
    requester: BringIntoViewRequester,
    referenceState: MutableState<String>,
    focusState: MutableState<Boolean>,
    submittingState: MutableState<Boolean>
) {
    Column(modifier = Modifier.padding(myShopCompactDp(16f)), verticalArrangement = Arrangement.spacedBy(myShopCompactDp(8f)), horizontalAlignment = Alignment.Start) {
        // The flag only picks the label text; the field's behaviour is the same either way.
        val fieldLabel = if (isSimpleLabel) "Payment Reference" else "Transaction ID / Payment Reference"

        // The reference is capped at 255 characters.
        val referenceTextState = remember { { t: String -> referenceState.value = t.take(255) } }
        // Focus changes are mirrored into the shared flag that the screen's bring-into-view effect
        // watches.
        val referenceFocusState = remember { { f: FocusState -> focusState.value = f.isFocused } }
        
        // Typing or pasting 300 characters keeps only the first 255. The field is disabled while a
        // payment submission is in flight, so the reference can't change before the request
        // finishes.
        OutlinedTextField(
            value = referenceState.value,
            onValueChange = referenceTextState,
            modifier = Modifier.fillMaxWidth().bringIntoViewRequester(requester).onFocusChanged(referenceFocusState),
            enabled = !submittingState.value,
            label = { Text(fieldLabel) },
            placeholder = { Text("TrxID") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
            singleLine = true
        )
        Text(
            text = "Enter the exact transaction/reference number used for this payment.",
            style = MaterialTheme.typography.labelSmall.copy(color = WebSlate500)
        )
    }
}

// Body of the card telling the user that the shop is created only after payment approval.
@Composable
private fun PaymentVerificationNotice(
    useBengali: Boolean
) {
    Column(
        modifier = Modifier.padding(myShopCompactDp(16f)),
        verticalArrangement = Arrangement.spacedBy(myShopCompactDp(4f))
    ) {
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
 * White bordered card with a title and a subtitle above the caller's content; the content gets its
 * own column, so its items are spaced 8 compact dp apart apart from the header spacing.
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
                    content()
                }
            }
        )
    }
}
