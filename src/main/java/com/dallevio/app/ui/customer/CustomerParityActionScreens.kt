package com.dallevio.app.ui.customer

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowDropDown
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dallevio.app.data.remote.MyShopApiClient
import com.dallevio.app.ui.core.forms.WebFormVisualScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CustomerOrderRequestScreen(client: MyShopApiClient, token: String, onBack: () -> Unit, languageBangla: Boolean = false) {
    // Plain remember: loading and network results are fetched again after recreation. Only the
    // selection, menu and step use rememberSaveable.
    var shopsLoading by remember { mutableStateOf(true) }
    var submitting by remember { mutableStateOf(false) }
    var shops by remember { mutableStateOf(emptyList<CustomerShopItem>()) }
    var shopsError by remember { mutableStateOf<String?>(null) }
    var submitMessage by remember { mutableStateOf<String?>(null) }
    var selectedShopId by rememberSaveable { mutableStateOf("") }
    var shopListExpanded by rememberSaveable { mutableStateOf(false) }
    // Saved across recreation and hoisted into the wizard below, so the step survives rotation.
    // Changing the shop does not reset it.
    var wizardStep by rememberSaveable { mutableStateOf(0) }

    // Whether the selected shop currently accepts new order requests.
    var requestStatusLoading by remember { mutableStateOf(true) }
    var acceptsNewOrderRequests by remember { mutableStateOf(false) }
    var requestStatusError by remember { mutableStateOf<String?>(null) }

    var resumeRequestSending by remember { mutableStateOf(false) }
    var resumeRequestAlreadySent by remember { mutableStateOf(false) }
    var resumeRequestFeedback by remember { mutableStateOf<String?>(null) }

    // Passed to the resume helper so that its launched work is tied to this screen's composition.
    val scope = rememberCoroutineScope()

    LaunchedEffect(token) {
        // The call runs on IO. The state writes below happen back on the effect's own dispatcher.
        val result = withContext(Dispatchers.IO) { loadActiveShops(client, token) }
        result.onSuccess { response ->
            try {
                // A missing "data" object throws here, and the catch below shows that message as
                // shopsError.
                val data = response.json()?.getJSONObject("data") ?: error("Missing shop data")
                val items = data.optJSONArray("active_shops") ?: JSONArray()
                shops = buildList {
                    for (index in 0 until items.length()) {
                        // Entries that are not JSON objects are skipped instead of failing the
                        // whole list.
                        val item = items.optJSONObject(index) ?: continue
                        add(
                            CustomerShopItem(
                                shopId = item.optString("shop_id"),
                                shopName = item.optString("shop_name"),
                                mobile = item.optString("mobile"),
                                address = item.optString("address"),
                                relationshipStatus = item.optString("relationship_status"),
                                shopStatus = item.optString("shop_status"),
                                currentOutstanding = item.optDouble("current_outstanding", 0.0)
                            )
                        )
                    }
                }
                // Only fills an empty selection, so a shop id restored by rememberSaveable
                // survives a reload. The first shop may be inactive; the gate below catches that.
                if (selectedShopId.isBlank()) {
                    selectedShopId = shops.firstOrNull()?.shopId.orEmpty()
                }
                shopsLoading = false
            } catch (e: Throwable) {
                // Catches everything thrown while parsing, including the error() above, so loading
                // always ends.
                shopsError = e.message ?: t(languageBangla, "Shop তথ্য পড়া যায়নি।", "Could not read shops.")
                shopsLoading = false
            }
        }
        result.onFailure { error ->
            shopsError = error.message ?: t(languageBangla, "Shop লোড করা যায়নি।", "Could not load shops.")
            shopsLoading = false
        }
    }

    // Restarts whenever the token or the chosen shop changes, which cancels any status check still
    // running for the previous shop. With no shop chosen there is nothing to check, so the loading
    // flag copies shopsLoading as it is when this effect starts.
    LaunchedEffect(token, selectedShopId) {
        if (selectedShopId.isBlank()) {
            requestStatusLoading = shopsLoading
            acceptsNewOrderRequests = false
            requestStatusError = null
            return@LaunchedEffect
        }
        requestStatusLoading = true
        acceptsNewOrderRequests = false
        requestStatusError = null
        // Clears the resume state of the previous shop, so a draft already sent there does not
        // lock the fields for the newly chosen shop.
        resumeRequestAlreadySent = false
        resumeRequestFeedback = null
        val result = withContext(Dispatchers.IO) {
            loadOrderRequestStatus(client, token, selectedShopId)
        }
        result.onSuccess { response ->
            if (response.statusCode !in 200..299) {
                requestStatusError = response.json()?.optString("message")?.takeIf { it.isNotBlank() }
                    ?: t(languageBangla, "দোকানের অর্ডার অবস্থা যাচাই করা যায়নি।", "Could not verify whether this shop accepts new requests.")
            } else {
                val data = response.json()?.optJSONObject("data")
                // A reply without the flag counts as "could not verify", not as "not accepting".
                // acceptsNewOrderRequests stays false in both cases, so the form stays closed.
                if (data != null && data.has("accepts_new_order_requests")) {
                    acceptsNewOrderRequests = data.optBoolean("accepts_new_order_requests", false)
                } else {
                    requestStatusError = t(languageBangla, "দোকানের অর্ডার অবস্থা যাচাই করা যায়নি।", "Could not verify whether this shop accepts new requests.")
                }
            }
            requestStatusLoading = false
        }
        result.onFailure { error ->
            requestStatusError = error.message ?: t(languageBangla, "দোকানের অর্ডার অবস্থা যাচাই করা যায়নি।", "Could not verify whether this shop accepts new requests.")
            requestStatusLoading = false
        }
    }

    val selectedShop = shops.firstOrNull { it.shopId == selectedShopId }
    val activeShops = shops.filter { it.isActive }
    // The gate waits for both the shop list and the status check of the selected shop.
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
            if (requestGateLoading) {
                // The checks below run in order, and each one returns early. Only a loaded,
                // listed, active shop that accepts requests reaches the form.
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
            // A restored or stale id that is not in the loaded list is treated as no selection. It
            // also guarantees that selectedShop is non-null for the checks that follow.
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
            // This check also blocks on any status error, because acceptsNewOrderRequests only
            // becomes true after a 2xx reply that carries the flag.
            if (!acceptsNewOrderRequests) {
                OpsInfoCard(
                    text = t(
                        languageBangla,
                        "এই দোকান এখন নতুন অর্ডার গ্রহণ করছে না। অন্য শপ বেছে নিন বা ভিন্ন একটি অবস্থা দেখতে পেলে ক্যাশ মুছে আবার চেষ্টা করুন।",
                        "This shop is not accepting new orders right now. Pick another shop or if you just see a pause, clear cache and try again."
                    ),
                    modifier = padModifier
                )
                return@CustomerOpsScreen
            }
            val displayShops = remember(shops) { buildDisplayShopList(shops) }
            // Only the currently selected shop passes this filter, so the dropdown below offers at
            // most that one entry.
            val filteredShops = remember(shops, selectedShopId) {
                buildDisplayShopList(
                    shops.filter { it.shopId == selectedShopId && !customerCreateShopIsPendingDisplayId(it.shopId) }
                )
            }
            Card(
                modifier = padModifier
                    .fillMaxWidth()
                    .shadow(8.dp, RoundedCornerShape(22.dp), clip = false)
                    .border(width = 0.5.dp, color = OpsOutlineSubtle, shape = RoundedCornerShape(22.dp))
                    .webFormTileSunkenPressBorder(shadowDepressed),
                shape = RoundedCornerShape(22.dp),
                colors = CardDefaults.cardColors(containerColor = OpsSurface)
            ) {
                Column(modifier = Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    customerPendingShopPlaceholderIfNeeded(languageBangla)
                    Text(
                        t(languageBangla, "দোকান নির্বাচন", "Shop selection"),
                        color = OpsOnSurface,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    // The dropdown is shown when more than one shop is active. Otherwise the
                    // single selected shop is shown as plain text.
                    if (activeShops.size > 1) {
                        ExposedDropdownMenuBox(
                            expanded = shopListExpanded,
                            onExpandedChange = { shopListExpanded = !shopListExpanded },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            // Read-only and disabled; the selection changes only through the menu
                            // items.
                            OutlinedTextField(
                                value = selectedShop?.displayShopName().orEmpty(),
                                onValueChange = {},
                                readOnly = true,
                                modifier = Modifier
                                    .menuAnchor()
                                    .fillMaxWidth(),
                                label = { Text(t(languageBangla, "দোকান", "Shop")) },
                                enabled = false,
                                trailingIcon = { Icon(Icons.Rounded.ArrowDropDown, contentDescription = null) },
                                colors = opsOutlinedTextFieldColors()
                            )
                            ExposedDropdownMenu(
                                expanded = shopListExpanded,
                                onDismissRequest = { shopListExpanded = false },
                                modifier = Modifier.background(OpsSurface)
                            ) {
                                filteredShops.forEach { shop ->
                                    DropdownMenuItem(
                                        text = { Text(shop.displayShopName(), color = OpsOnSurface) },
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
                            "$singleShopCheckMark ${selectedShop?.displayShopName().orEmpty()}",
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
                    Text(selectedShop?.displayAddress().orEmpty(), color = OpsOnSurfaceVariant, fontSize = 13.sp)

                    rollingStepsResumeFromLocalDraft(
                        client = client,
                        scope = scope,
                        token = token,
                        shopId = selectedShopId,
                        selectedShopDisplayName = selectedShop?.displayShopName().orEmpty(),
                        selectedShopDisplayMobile = selectedShop?.displayMobile().orEmpty(),
                        languageBangla = languageBangla,
                        onSuccessMarkResume = { oid, _ ->
                            resumeRequestFeedback = if (oid > 0L) {
                                if (languageBangla) "সংরক্ষিত ড্রাফটটি এই রিকোয়েস্ট হিসেবে #$oid যুক্ত আছে।" else "Saved draft has been sent as request #$oid."
                            } else {
                                if (languageBangla) "এই রিকোয়েস্টটির জন্য ড্রাফট জমা দেওয়া হয়েছে।" else "Draft synced for this request."
                            }
                            resumeRequestAlreadySent = true
                        },
                        onFailure = { msg ->
                            resumeRequestFeedback = msg
                        }
                    )

                    // The step index is held here and fed back in, so the wizard itself keeps no
                    // step of its own.
                    rollingRequestEntryStepsOnly(
                        client = client,
                        token = token,
                        shopId = selectedShopId,
                        areaOptions = emptyList(),
                        shopOptions = displayShops,
                        defaultInstantCheckoutAddressDraft = "",
                        languageBangla = languageBangla,
                        showProductSelectionSection = false,
                        inputFieldsLocked = resumeRequestAlreadySent,
                        rollingOrderWizardSuffixOnly = true,
                        rollingWizardStepIndexExternal = wizardStep,
                        onRollingWizardStepExternalChange = { wizardStep = it }
                    )
                }
            }
        }
    }
}
