package com.dallevio.app.ui.business

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.dallevio.app.data.offline.BusinessOfflineOperationalService
import com.dallevio.app.data.remote.MyShopApiClient
import com.dallevio.app.ui.core.ErrorText
import com.dallevio.app.ui.core.InfoCard
import com.dallevio.app.ui.core.LoadingText
import com.dallevio.app.ui.core.ScreenColumn
import com.dallevio.app.ui.core.ScreenTitle
import com.dallevio.app.ui.core.localizedUiPair
import com.dallevio.app.ui.core.money
import com.dallevio.app.ui.core.myShopCompactDp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
fun BusinessShopDashboardScreen(
    client: MyShopApiClient,
    token: String,
    userScope: String,
    shopId: String,
    languageBangla: Boolean,
    onOpenSale: () -> Unit,
    onCreateOrder: () -> Unit,
    onOpenDue: () -> Unit,
    onAddCustomer: () -> Unit,
    onOpenCustomers: () -> Unit,
    onOpenCustomerList: () -> Unit,
    onOpenTools: () -> Unit,
    onOpenMore: () -> Unit,
    onOpenReport: (path: String, title: String) -> Unit,
    onOpenSubscription: (shopAccessExpired: Boolean) -> Unit,
    onOpenSupport: () -> Unit,
    onLanguageChange: (Boolean) -> Unit,
    onOpenProfile: () -> Unit,
    onSwitchShop: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val offlineService = remember(client) { BusinessOfflineOperationalService(context, client) }
    val loading = remember(shopId) { mutableStateOf(true) }
    val error = remember(shopId) { mutableStateOf("") }
    val offlineMode = remember(shopId) { mutableStateOf(false) }
    val shop = remember(shopId) { mutableStateOf(JSONObject()) }
    val summary = remember(shopId) { mutableStateOf(JSONObject()) }
    val lifecycle = remember(shopId) { mutableStateOf(JSONObject()) }
    val comingSoon = remember(shopId) { mutableStateOf(listOf<JSONObject>()) }
    val orderCount = remember(shopId) { mutableStateOf(0) }
    val activating = remember(shopId) { mutableStateOf(false) }
    val activationNotice = remember(shopId) { mutableStateOf("") }
    val unread = remember(shopId) { mutableStateOf(0) }
    val reload: suspend () -> Unit = {
        loadShopDashboard(client, token, shopId, offlineService, userScope, loading, error, offlineMode, shop, summary, lifecycle, comingSoon, orderCount)
    }
    LaunchedEffect(token, shopId) {
        reload()
        withContext(Dispatchers.IO) { unreadCountResult(client, token, shopId) }.onSuccess { response ->
            if (response.statusCode in 200..299) unread.value = response.json()?.optJSONObject("data")?.optInt("unread_count") ?: 0
        }
    }
    BusinessOfflineRecoveryEffect(context, shopId) { scope.launch { reload() } }

    val text = { bn: String, en: String -> localizedUiPair(languageBangla, bn, en) }
    ScreenColumn(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(myShopCompactDp(16f))) {
        ScreenTitle(shop.value.optString("name").ifBlank { "Shop" }, "Shop: $shopId")
        Row(horizontalArrangement = Arrangement.spacedBy(myShopCompactDp(8f))) {
            OutlinedButton(onClick = { onLanguageChange(!languageBangla) }) { Text(if (languageBangla) "English" else "বাংলা") }
            OutlinedButton(onClick = onSwitchShop) { Text(text("Shop পরিবর্তন", "Switch Shop")) }
            OutlinedButton(onClick = onOpenProfile) { Text(text("প্রোফাইল", "Profile")) }
        }
        BusinessOfflineStatusBanner(context, token, userScope, shopId, languageBangla)
        if (loading.value) LoadingText()
        if (error.value.isNotBlank()) ErrorText(error.value)
        if (!loading.value && error.value.isBlank()) {
            val isInactive = shop.value.optString("status") != "active"
            if (isInactive) {
                ErrorText(text("এই Shop সক্রিয় নয়।", "This shop is not active."))
                Button(
                    onClick = BusinessShopDashboardMakeActiveAction(
                        isInactive, scope, activating, offlineMode, activationNotice, client, token, shopId, languageBangla, context,
                        offlineService, userScope, loading, error, shop, summary, lifecycle, comingSoon, orderCount
                    ),
                    enabled = !activating.value && !offlineMode.value,
                    modifier = Modifier.fillMaxWidth()
                ) { Text(text("সক্রিয় করুন", "Make Active")) }
            }
            if (activationNotice.value.isNotBlank()) Text(activationNotice.value, color = MaterialTheme.colorScheme.primary)
            val expired = lifecycle.value.optBoolean("access_expired")
            OutlinedButton(onClick = { onOpenSubscription(expired) }, modifier = Modifier.fillMaxWidth()) {
                Text(if (expired) text("Subscription শেষ - নবায়ন করুন", "Subscription expired - Renew") else text("Subscription", "Subscription"))
            }
            val reportsPath = "/api/v1/business/shops/$shopId/reports"
            Row(horizontalArrangement = Arrangement.spacedBy(myShopCompactDp(8f))) {
                val todaySales = text("আজকের বিক্রি", "Today's Sales")
                val todayReceived = text("আজকের আদায়", "Today's Received")
                InfoCard(todaySales, "৳ ${summary.value.optDouble("today_sales", 0.0).money()}", Modifier.weight(1f).clickable { onOpenReport("$reportsPath/today-sales", todaySales) })
                InfoCard(todayReceived, "৳ ${summary.value.optDouble("today_received", 0.0).money()}", Modifier.weight(1f).clickable { onOpenReport("$reportsPath/today-received", todayReceived) })
            }
            Row(horizontalArrangement = Arrangement.spacedBy(myShopCompactDp(8f))) {
                val due = text("মোট বাকি", "Total Due")
                InfoCard(due, "৳ ${summary.value.optDouble("total_due", 0.0).money()}", Modifier.weight(1f).clickable { onOpenReport("$reportsPath/due", due) })
                InfoCard(text("Customer", "Customers"), summary.value.optInt("customer_count").toString(), Modifier.weight(1f).clickable(onClick = onOpenCustomerList))
            }
            OutlinedButton(onClick = { onOpenReport("", text("রিপোর্ট", "Reports")) }, modifier = Modifier.fillMaxWidth()) { Text(text("সব রিপোর্ট", "All Reports")) }
            comingSoon.value.forEach { Text("${it.optString("title")} - ${text("শীঘ্রই আসছে", "coming soon")}", style = MaterialTheme.typography.bodySmall) }
        }
        Button(onClick = onOpenSale, modifier = Modifier.fillMaxWidth()) { Text(text("নতুন বিক্রি", "New Sale")) }
        Button(onClick = onOpenDue, modifier = Modifier.fillMaxWidth()) { Text(text("বাকি আদায়", "Receive Due Payment")) }
        OutlinedButton(onClick = onCreateOrder, modifier = Modifier.fillMaxWidth()) {
            Text(text("Order তৈরি করুন", "Create Order") + if (orderCount.value > 0) " (${orderCount.value})" else "")
        }
        OutlinedButton(onClick = onAddCustomer, modifier = Modifier.fillMaxWidth()) { Text(text("Customer যোগ করুন", "Add Customer")) }
        OutlinedButton(onClick = onOpenCustomers, modifier = Modifier.fillMaxWidth()) { Text(text("Customer", "Customers")) }
        OutlinedButton(onClick = onOpenTools, modifier = Modifier.fillMaxWidth()) { Text(text("Tools", "Tools")) }
        OutlinedButton(onClick = onOpenSupport, modifier = Modifier.fillMaxWidth()) { Text(text("Support", "Support")) }
        OutlinedButton(onClick = onOpenMore, modifier = Modifier.fillMaxWidth()) {
            Text(text("আরও", "More") + if (unread.value > 0) " (${unread.value} ${text("অপঠিত", "unread")})" else "")
        }
        BusinessOfflineSalesPaymentStatusButton(context, userScope, shopId, languageBangla)
    }
}

/**
 * GET /api/v1/business/shops/{id} into the dashboard's holders. When the backend cannot be
 * reached, the shop from the cached offline snapshot is shown and [offlineMode] says so; a non-2xx
 * reply shows the server's message.
 */
internal suspend fun loadShopDashboard(
    client: MyShopApiClient,
    token: String,
    shopId: String,
    offlineService: BusinessOfflineOperationalService,
    userScope: String,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    offlineMode: MutableState<Boolean>,
    shop: MutableState<JSONObject>,
    summary: MutableState<JSONObject>,
    lifecycle: MutableState<JSONObject>,
    comingSoon: MutableState<List<JSONObject>>,
    orderCount: MutableState<Int>
) {
    loading.value = true
    error.value = ""
    withContext(Dispatchers.IO) { loadShopDetail(client, token, shopId) }
        .onSuccess { response ->
            val data = response.json()?.optJSONObject("data")
            if (response.statusCode in 200..299 && data != null) {
                offlineMode.value = false
                shop.value = data.optJSONObject("shop") ?: JSONObject()
                summary.value = data.optJSONObject("summary") ?: JSONObject()
                lifecycle.value = data.optJSONObject("lifecycle") ?: JSONObject()
                val soon = data.optJSONArray("coming_soon")
                comingSoon.value = if (soon == null) emptyList() else (0 until soon.length()).mapNotNull { soon.optJSONObject(it) }
                orderCount.value = data.optInt("pending_order_count")
            } else {
                error.value = response.json()?.optString("message").orEmpty().ifBlank { "HTTP ${response.statusCode}" }
            }
        }
        .onFailure { failure ->
            val cached = withContext(Dispatchers.IO) { offlineService.cachedSnapshot(userScope, shopId) }?.optJSONObject("shop")
            if (offlineService.isNetworkFailure(failure) && cached != null) {
                offlineMode.value = true
                shop.value = cached
            } else {
                error.value = failure.message ?: "Could not load the shop."
            }
        }
    loading.value = false
}

/**
 * Makes an inactive shop active (POST /api/v1/business/shops/{id}/active), then reloads the shop
 * and refreshes its offline snapshot, which the backend gives only for an active shop.
 */
internal fun makeActive(
    isInactive: Boolean,
    scope: CoroutineScope,
    activating: MutableState<Boolean>,
    offlineMode: MutableState<Boolean>,
    activationNotice: MutableState<String>,
    client: MyShopApiClient,
    token: String,
    shopId: String,
    languageBangla: Boolean,
    context: Context,
    offlineService: BusinessOfflineOperationalService,
    userScope: String,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    shop: MutableState<JSONObject>,
    summary: MutableState<JSONObject>,
    lifecycle: MutableState<JSONObject>,
    comingSoon: MutableState<List<JSONObject>>,
    orderCount: MutableState<Int>
) {
    if (!isInactive) return
    activating.value = true
    activationNotice.value = ""
    scope.launch {
        withContext(Dispatchers.IO) { businessShopDashboardMakeActiveResult(client, token, shopId) }
            .onSuccess { response ->
                if (response.statusCode in 200..299) {
                    activationNotice.value = response.json()?.optString("message").orEmpty()
                        .ifBlank { localizedUiPair(languageBangla, "Shop সক্রিয় হয়েছে।", "The shop is active now.") }
                    loadShopDashboard(client, token, shopId, offlineService, userScope, loading, error, offlineMode, shop, summary, lifecycle, comingSoon, orderCount)
                    offlineService.refreshSnapshot(token, userScope, shopId)
                } else {
                    error.value = response.json()?.optString("message").orEmpty().ifBlank { "HTTP ${response.statusCode}" }
                }
            }
            .onFailure { error.value = it.message ?: "Could not activate the shop." }
        activating.value = false
    }
}
