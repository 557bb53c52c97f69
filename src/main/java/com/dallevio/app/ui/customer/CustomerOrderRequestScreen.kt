/*
 * Lets a signed-in customer pick one of their linked shops, check whether that shop takes new
 * order requests, and then either show an order form or a card for asking the owner to resume
 * orders. Two effects drive the screen. The first loads the shop list once per token and fills an
 * empty selection. The second is keyed on the token, the selected shop id and shopsLoading, and
 * fetches the selected shop's request status. Rendering runs a fixed chain of gates, and the first
 * one that fails shows a message and stops. State holders are passed by reference to the form and
 * the resume card, which write them from coroutines launched in the screen's scope.
 */
package com.dallevio.app.ui.customer

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowDropDown
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dallevio.app.data.remote.MyShopApiClient
import com.dallevio.app.ui.core.BackButton
import com.dallevio.app.ui.core.DashboardMirrorColors
import com.dallevio.app.ui.core.ErrorText
import com.dallevio.app.ui.core.ScreenColumn
import com.dallevio.app.ui.core.ScreenTitle
import com.dallevio.app.ui.core.forms.WebFormVisualScope
import com.dallevio.app.ui.core.myShopCompactDp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The opt-in covers ExposedDropdownMenuBox, ExposedDropdownMenu and menuAnchor. Some state below
 * is kept as MutableState holders rather than delegated properties because child composables and
 * the send helpers write the holder itself, and those writes recompose this screen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CustomerOrderRequestScreen(client: MyShopApiClient, token: String, onBack: () -> Unit, languageBangla: Boolean = false) {
    // Plain remember: loading and network results are fetched again after recreation. Only the
    // selection, menu and form fields use rememberSaveable.
    var shopsLoading by remember { mutableStateOf(true) }
    // Set to true in the form's click handler before the send coroutine starts, so the fields and
    // the button are disabled from the next frame.
    val submitting = remember { mutableStateOf(false) }
    var shops by remember { mutableStateOf(emptyList<CustomerShopItem>()) }
    var shopsError by remember { mutableStateOf<String?>(null) }
    // submitMessage and submitError are cleared on each send and shown by the form only when
    // non-blank.
    val submitMessage = remember { mutableStateOf("") }
    val submitError = remember { mutableStateOf("") }
    // Saveable, so a half-typed order and receive time survive recreation; both holders also go to
    // sendCustomerOrderRequest.
    val orderDetails = rememberSaveable { mutableStateOf("") }
    val receiveTime = rememberSaveable { mutableStateOf("") }
    // The holder is what gets passed to the status fetch and to both child composables.
    // selectedShopId is a delegate over the same state, so a write through either one is seen by
    // the other.
    val selectedShopIdState = rememberSaveable { mutableStateOf("") }
    var selectedShopId by selectedShopIdState
    // Saveable along with the selection, so an open dropdown stays open after recreation.
    var shopListExpanded by rememberSaveable { mutableStateOf(false) }

    // Whether the selected shop currently accepts new order requests.
    var requestStatusLoading by remember { mutableStateOf(true) }
    // Starts false, and the status effect resets it to false before every check, so the form stays
    // hidden until the server explicitly returns true.
    var acceptsNewOrderRequests by remember { mutableStateOf(false) }
    var requestStatusError by remember { mutableStateOf<String?>(null) }

    // The status effect clears resumeRequestAlreadySent and resumeRequestFeedback whenever it
    // checks a new shop. resumeRequestSending is only written by the resume button and
    // handleResumeRequest.
    val resumeRequestSending = remember { mutableStateOf(false) }
    val resumeRequestAlreadySent = remember { mutableStateOf(false) }
    val resumeRequestFeedback = remember { mutableStateOf("") }

    // Tied to this composition, so sends launched from the form or the resume button are cancelled
    // when the screen leaves the composition.
    val scope = rememberCoroutineScope()

    // The network call runs on the IO dispatcher. The state writes below run back on the effect's
    // own context after withContext returns.
    LaunchedEffect(token) {
        val result = withContext(Dispatchers.IO) { fetchCustomerShops(client, token) }
        result.onSuccess { response ->
            try {
                // A null parsed body reaches error(...), and a missing "data" object makes
                // getJSONObject throw. Both are caught below, and the exception's message becomes
                // shopsError.
                val data = response.json()?.getJSONObject("data") ?: error("Missing shop data")
                // A missing array gives an empty shop list. Entries that are not JSON objects are
                // skipped, so the list can be shorter than the array.
                val items = data.optJSONArray("active_shops") ?: JSONArray()
                shops = buildList {
                    for (index in 0 until items.length()) {
                        val item = items.optJSONObject(index) ?: continue
                        add(
                            CustomerShopItem(
                                shopId = item.optString("shop_id"),
                                name = item.optString("shop_name"),
                                mobile = item.optString("mobile"),
                                address = item.optString("address"),
                                relationshipStatus = item.optString("relationship_status"),
                                shopStatus = item.optString("shop_status"),
                                due = item.optDouble("current_outstanding", 0.0)
                            )
                        )
                    }
                }
                // Only fills an empty selection, so a shop id restored by rememberSaveable
                // survives a reload. An active shop is preferred; the gate below catches the rest.
                if (selectedShopId.isBlank()) {
                    // For example, with [A inactive, B active] the selection becomes B. With only
                    // inactive shops it becomes the first one, and the inactive-shop gates then
                    // block the form. With no shops it becomes the empty string.
                    selectedShopId = (shops.firstOrNull { it.isActive } ?: shops.firstOrNull())?.shopId.orEmpty()
                }
                // shopsLoading is a key of the status effect, so this write restarts that effect
                // once the list and the selection are in place.
                shopsLoading = false
            } catch (e: Throwable) {
                // The message is still cleared from loading, so the gates move past the loading
                // card and show this error together with the later gate messages.
                shopsError = e.message ?: t(languageBangla, "Shop তথ্য পড়া যায়নি।", "Could not read shops.")
                shopsLoading = false
            }
        }
        // Only one of onSuccess and onFailure runs for a given result.
        result.onFailure { error ->
            shopsError = error.message ?: t(languageBangla, "Shop লোড করা যায়নি।", "Could not load shops.")
            shopsLoading = false
        }
    }

    // Restarts whenever the token or the chosen shop changes, which cancels any status check still
    // running for the previous shop. With no shop chosen there is nothing to check, so the loading
    // flag copies shopsLoading, and the effect runs again when the shop list has loaded.
    LaunchedEffect(token, selectedShopId, shopsLoading) {
        // Blank here means either that shops are still loading or that the loaded list gave no id
        // to select.
        if (selectedShopId.isBlank()) {
            requestStatusLoading = shopsLoading
            acceptsNewOrderRequests = false
            requestStatusError = null
            return@LaunchedEffect
        }
        // Resetting before the fetch means the previous shop's answer or error is never shown
        // while the new shop is being checked.
        requestStatusLoading = true
        acceptsNewOrderRequests = false
        requestStatusError = null
        // Clearing these re-enables the resume button and drops the old notice when the customer
        // moves to another shop.
        resumeRequestAlreadySent.value = false
        resumeRequestFeedback.value = ""
        val result = withContext(Dispatchers.IO) {
            // The holder is passed rather than the current id string.
            fetchOrderRequestStatus(client, token, selectedShopIdState)
        }
        result.onSuccess { response ->
            if (response.statusCode !in 200..299) {
                requestStatusError = response.json()?.optString("message")?.takeIf { it.isNotBlank() }
                    ?: t(languageBangla, "দোকানের অর্ডার অবস্থা যাচাই করা যায়নি।", "Could not verify whether this shop accepts new requests.")
            } else {
                val data = response.json()?.optJSONObject("data")
                // A 2xx body without the key is reported as an error rather than read as "not
                // accepting". A present value that cannot be read as a boolean falls back to
                // false.
                if (data != null && data.has("accepts_new_order_requests")) {
                    acceptsNewOrderRequests = data.optBoolean("accepts_new_order_requests", false)
                } else {
                    requestStatusError = t(languageBangla, "দোকানের অর্ডার অবস্থা যাচাই করা যায়নি।", "Could not verify whether this shop accepts new requests.")
                }
            }
            // Cleared in both branches, so the gate below always moves on to either the card or
            // the error.
            requestStatusLoading = false
        }
        result.onFailure { error ->
            requestStatusError = error.message ?: t(languageBangla, "দোকানের অর্ডার অবস্থা যাচাই করা যায়নি।", "Could not verify whether this shop accepts new requests.")
            requestStatusLoading = false
        }
    }

    // Null when the id is blank or no longer in the list, for example when a restored id is
    // missing after the reload.
    val selectedShop = shops.firstOrNull { it.shopId == selectedShopId }
    // Only active shops are offered in the dropdown, and the count decides between the dropdown
    // and the single-shop text.
    val activeShops = shops.filter { it.isActive }
    // Either load in progress keeps the whole form area behind the first info card.
    val requestGateLoading = shopsLoading || requestStatusLoading

    WebFormVisualScope {
        CustomerOpsScreen(
            title = t(languageBangla, "অর্ডার অনুরোধ", "Order request"),
            subtitle = t(
                languageBangla,
                "শুধুমাত্র অনুমোদিত দোকান বাছাই করুন। দোকান যেখানে নতুন অর্ডার গ্রহণ করে সেখানেই ফর্ম খুলবে।",
                "Choose an approved shop only. The form is enabled for shops that accept new orders."
            ),
            subtitleAccented = true,
            onBack = onBack,
            languageBangla = languageBangla
        ) { shadowDepressed, padModifier ->
            shopsError?.let { ErrorText(it) }
            // The gates run in order: loading, no valid selection, no active shops at all,
            // selected shop inactive, then status error. Each one returns early, so at most one of
            // them renders, and the shop card appears only when all of them pass.
            if (requestGateLoading) {
                OpsInfoCard(
                    text = t(
                        languageBangla,
                        "অর্ডার অনুরোধ করতে চাইলে প্রথমে একটি সক্রিয় দোকান বেছে নিন।",
                        "Select an active shop before sending an order request."
                    ),
                    modifier = padModifier
                )
                return@CustomerOpsScreen
            }
            // This catches a blank id, and also a restored id that the reloaded list no longer
            // contains.
            if (selectedShopId.isBlank() || !shops.any { it.shopId == selectedShopId }) {
                OpsInfoCard(
                    text = t(
                        languageBangla,
                        "অর্ডার অনুরোধ করতে চাইলে প্রথমে একটি অনুমোদিত দোকান বেছে নিন।",
                        "Select an approved shop before sending an order request."
                    ),
                    modifier = padModifier
                )
                return@CustomerOpsScreen
            }
            // Checked before the selected-shop gate. With only inactive shops, the fallback
            // selection is inactive, but this message is the one that shows.
            if (shops.none { it.isActive }) {
                OpsInfoCard(
                    text = t(
                        languageBangla,
                        "আপনার জন্য এখন কোনো সক্রিয় দোকান নেই।",
                        "You have no active shops right now."
                    ),
                    modifier = padModifier
                )
                return@CustomerOpsScreen
            }
            // The selection gate has passed, so selectedShop is non-null here and the null check
            // only narrows the type.
            if (selectedShop != null && !selectedShop.isActive) {
                OpsInfoCard(
                    text = t(
                        languageBangla,
                        "বাছাই করা দোকানটি এখন সক্রিয় নেই। অন্য একটি সক্রিয় দোকান বাছাই করুন।",
                        "The selected shop is not active. Choose another active shop."
                    ),
                    modifier = padModifier
                )
                return@CustomerOpsScreen
            }
            // A status error replaces both the shop card and the resume card. A different
            // selection clears it on the next check.
            requestStatusError?.let {
                ErrorText(it)
                return@CustomerOpsScreen
            }
            Card(
                modifier = padModifier
                    .fillMaxWidth()
                    .shadow(8.dp, RoundedCornerShape(22.dp), clip = false)
                    .border(width = 0.5.dp, color = OpsOutlineSubtle, shape = RoundedCornerShape(22.dp)),
                shape = RoundedCornerShape(22.dp),
                colors = CardDefaults.cardColors(containerColor = OpsSurface)
            ) {
                // Holds the heading, the shop picker or the single-shop text, the address, and
                // then the form when the shop accepts requests.
                Column(modifier = Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    Text(
                        t(languageBangla, "দোকান নির্বাচন", "Shop selection"),
                        color = OpsOnSurface,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    // The dropdown needs two or more active shops. With exactly one, the earlier
                    // gates guarantee the selection is that shop, so static text is enough.
                    if (activeShops.size > 1) {
                        // Each expand request flips the flag. Picking an item or dismissing the
                        // menu sets it back to false.
                        ExposedDropdownMenuBox(
                            expanded = shopListExpanded,
                            onExpandedChange = { shopListExpanded = !shopListExpanded },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            // Read-only and disabled, so it only displays the selected shop's name
                            // and cannot be edited.
                            OutlinedTextField(
                                value = selectedShop?.name.orEmpty(),
                                onValueChange = {},
                                readOnly = true,
                                modifier = Modifier
                                    .menuAnchor()
                                    .fillMaxWidth(),
                                label = { Text(t(languageBangla, "দোকান", "Shop")) },
                                enabled = false,
                                trailingIcon = { Icon(Icons.Rounded.ArrowDropDown, contentDescription = null) }
                            )
                            ExposedDropdownMenu(
                                expanded = shopListExpanded,
                                onDismissRequest = { shopListExpanded = false },
                                modifier = Modifier.background(OpsSurface)
                            ) {
                                // Picking a shop changes selectedShopId, which restarts the status
                                // effect and cancels any check still running for the earlier shop.
                                activeShops.forEach { shop ->
                                    DropdownMenuItem(
                                        text = { Text(shop.name, color = OpsOnSurface) },
                                        onClick = {
                                            selectedShopId = shop.shopId
                                            shopListExpanded = false
                                        }
                                    )
                                }
                            }
                        }
                    } else {
                        Text(
                            "$singleShopCheckMark ${selectedShop?.name.orEmpty()}",
                            color = OpsOnSurface,
                            fontSize = 14.sp
                        )
                        Text(
                            t(
                                languageBangla,
                                "এই অ্যাকাউন্টটি আপনাকে শুধুমাত্র একটি সক্রিয় দোকানের সাথে সংযুক্ত করেছে—এখান থেকেই আপনার অর্ডার অনুরোধ নির্ধারিত হবে।",
                                "Your account is linked to one active shop. All requests continue through this shop only."
                            ),
                            color = OpsOnSurfaceVariant,
                            fontSize = 13.sp
                        )
                    }
                    Text(selectedShop?.address.orEmpty(), color = OpsOnSurfaceVariant, fontSize = 13.sp)

                    // Built inside the same card, under the address, and only after the status
                    // check returned true.
                    if (acceptsNewOrderRequests) CustomerOrderRequestForm(client, token, scope, selectedShopIdState, languageBangla, submitting, submitMessage, submitError, orderDetails, receiveTime)
                }
            }
            // Reaching here means no loading, no gate message and no status error, so false is the
            // server's actual answer.
            if (!acceptsNewOrderRequests) {
                // The Card's content lambda has ColumnScope as its receiver, which
                // ResumeRequestCardContent requires.
                Card(padModifier.fillMaxWidth()) {
                    ResumeRequestCardContent(client, token, scope, selectedShopIdState, languageBangla, resumeRequestFeedback, resumeRequestSending, resumeRequestAlreadySent)
                }
                OpsInfoCard(
                    text = t(
                        languageBangla,
                        "এই দোকান এখন নতুন অর্ডার গ্রহণ করছে না। অন্য শপ বেছে নিন বা ভিন্ন একটি অবস্থা দেখতে পেলে ক্যাশ মুছে আবার চেষ্টা করুন।",
                        "This shop is not accepting new orders right now. Pick another shop or if you just see a pause, clear cache and try again."
                    ),
                    modifier = padModifier
                )
            }
        }
    }
}

/** The Bangla or the English text. */
internal fun t(bangla: Boolean, bn: String, en: String): String = if (bangla) bn else en

/**
 * Shared visual constants for the cards on this screen.
 */
private val OpsOutlineSubtle = Color(0xFFE2E8F0)
private val OpsSurface = Color.White
private val OpsOnSurface = DashboardMirrorColors.Dark
private val OpsOnSurfaceVariant = DashboardMirrorColors.Muted
/**
 * Prefixes the shop name in the single-shop layout.
 */
private const val singleShopCheckMark = "\u2713"

/**
 * Both fields must equal "active" exactly. For example, relationship "active" with shop status
 * "paused", or a value "Active", counts as inactive.
 */
val CustomerShopItem.isActive: Boolean get() = relationshipStatus == "active" && shopStatus == "active"

@Composable
private fun CustomerOpsScreen(
    title: String,
    subtitle: String,
    subtitleAccented: Boolean,
    onBack: () -> Unit,
    languageBangla: Boolean,
    content: @Composable (shadowDepressed: Boolean, padModifier: Modifier) -> Unit,
) {
    // verticalScroll is applied before padding, so the padding scrolls with the content.
    ScreenColumn(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(myShopCompactDp(16f))) {
        ScreenTitle(title, subtitle)
        // Content always receives false and a bare Modifier, so the padModifier used by the caller
        // adds no styling of its own.
        content(false, Modifier)
        BackButton(onBack)
    }
}

/**
 * Renders a full-width card with muted, padded text and is used for every gate message.
 */
@Composable
private fun OpsInfoCard(text: String, modifier: Modifier) {
    Card(modifier.fillMaxWidth()) { Text(text, Modifier.padding(16.dp), color = OpsOnSurfaceVariant) }
}

// Card shown while the shop is not accepting new orders; lets the customer ask the owner to resume.
@Composable
private fun ColumnScope.ResumeRequestCardContent(
    client: MyShopApiClient,
    token: String,
    scope: CoroutineScope,
    selectedShopId: MutableState<String>,
    useBn: Boolean,
    notice: MutableState<String>,
    sending: MutableState<Boolean>,
    resumeRequestAlreadySent: MutableState<Boolean>
) {
    // The button sets sending to true before launching handleResumeRequest, so it disables at
    // once. handleResumeRequest gets both flags and the notice holder so it can report back and
    // lock the button.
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
        // Feedback shows only when there is some.
        notice.value.takeIf { it.isNotBlank() }?.let {
            // Uses the primary color because the notice carries the outcome of the resume request.
            Text(it, color = MaterialTheme.colorScheme.primary)
        }
        // Disabled while sending is true or resumeRequestAlreadySent is true, so repeated taps
        // cannot start overlapping requests.
        Button(
            onClick = {
                sending.value = true
                scope.launch { handleResumeRequest(client, token, selectedShopId, sending, resumeRequestAlreadySent, useBn, notice) }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !sending.value && !resumeRequestAlreadySent.value,
        ) {
            // Once the request has been sent, the label changes to say so and the button stays
            // disabled until a new shop check clears the flag.
            Text(
                if (resumeRequestAlreadySent.value) {
                    t(useBn, "\u0985\u09a8\u09c1\u09b0\u09cb\u09a7 \u09aa\u09be\u09a0\u09be\u09a8\u09cb \u09b9\u09df\u09c7\u099b\u09c7", "Request already sent")
                } else {
                    t(
                        useBn,
                        "\u09a6\u09cb\u0995\u09be\u09a8\u099f\u09bf\u0995\u09c7 \u0986\u09ac\u09be\u09b0 \u0985\u09b0\u09cd\u09a1\u09be\u09b0 \u099a\u09be\u09b2\u09c1 \u0995\u09b0\u09be\u09b0 \u0985\u09a8\u09c1\u09b0\u09cb\u09a7 \u099c\u09be\u09a8\u09be\u09a8",
                        "Ask the shop to resume order requests",
                    )
                },
            )
        }
    }
}

// The order form: details and an optional receive time, sent to the selected shop.
@Composable
private fun CustomerOrderRequestForm(
    client: MyShopApiClient,
    token: String,
    scope: CoroutineScope,
    selectedShopId: MutableState<String>,
    languageBangla: Boolean,
    isSubmitting: MutableState<Boolean>,
    successMessage: MutableState<String>,
    error: MutableState<String>,
    orderDetails: MutableState<String>,
    receiveTime: MutableState<String>,
) {
    // Free-text details, disabled while a send is in progress so the payload matches what is
    // shown.
    OutlinedTextField(
        value = orderDetails.value,
        onValueChange = { orderDetails.value = it },
        label = {
            Text(
                t(
                    languageBangla,
                    "\u0985\u09b0\u09cd\u09a1\u09be\u09b0\u09c7\u09b0 \u09ac\u09bf\u09b8\u09cd\u09a4\u09be\u09b0\u09bf\u09a4",
                    "Order details",
                ),
            )
        },
        enabled = !isSubmitting.value,
        modifier = Modifier.fillMaxWidth(),
        minLines = 4,
    )
    // Optional, single-line field. It only enters the payload when it is non-blank.
    OutlinedTextField(
        value = receiveTime.value,
        onValueChange = { receiveTime.value = it },
        label = {
            Text(
                t(
                    languageBangla,
                    "\u0995\u0996\u09a8 \u09a8\u09bf\u09a4\u09c7 \u099a\u09be\u09a8 (\u0990\u099a\u09cd\u099b\u09bf\u0995)",
                    "Preferred receive time (optional)",
                ),
            )
        },
        enabled = !isSubmitting.value,
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
    )
    // An error and a success message can each show. The click handler clears both before every
    // send.
    error.value.takeIf { it.isNotBlank() }?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    successMessage.value.takeIf { it.isNotBlank() }?.let { Text(it) }
    // The payload is built from the field values at the moment of the click, so later edits do not
    // change a send already in progress. Order details are trimmed and always included.
    Button(
        onClick = {
            isSubmitting.value = true
            error.value = ""
            successMessage.value = ""
            val payload = JSONObject()
            payload.put("order_details", orderDetails.value.trim())
            // The receive time is only sent when the customer filled it in.
            if (receiveTime.value.isNotBlank()) {
                // Trimmed like the details, so "  5pm " is sent as "5pm".
                payload.put("receive_time", receiveTime.value.trim())
            }
            scope.launch {
                // Receives the shop-id holder, the submitting flag, both message holders and both
                // field holders, and reports its outcome through them.
                sendCustomerOrderRequest(client, token, payload, selectedShopId, isSubmitting, languageBangla, successMessage, orderDetails, receiveTime, error)
            }
        },
        enabled = !isSubmitting.value,
    ) {
        // The spinner replaces the label for as long as isSubmitting stays true.
        if (isSubmitting.value) {
            CircularProgressIndicator()
        } else {
            Text(
                t(
                    languageBangla,
                    "\u09b0\u09bf\u0995\u09cb\u09df\u09c7\u09b8\u09cd\u099f \u09aa\u09be\u09a0\u09be\u09a8",
                    "Send request",
                ),
            )
        }
    }
}
