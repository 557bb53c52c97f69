/*
 * Shows a business dashboard of shop and customer counts, total due and a shop list, with
 * navigation buttons below. loadBusinessDashboard fills the dashboard state from the backend when
 * the token is set or changes. When the backend cannot be reached, it uses the copy that
 * BusinessOfflineOperationalService cached for the current user and sets an offline flag, which
 * the screen shows as a notice. The navigation buttons render in every state: loading, error,
 * empty or loaded.
 */
package com.dallevio.app.ui.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.dallevio.app.data.offline.BusinessOfflineOperationalService
import com.dallevio.app.data.remote.MyShopApiClient
import com.dallevio.app.ui.core.BackButton
import com.dallevio.app.ui.core.EmptyText
import com.dallevio.app.ui.core.ErrorText
import com.dallevio.app.ui.core.InfoCard
import com.dallevio.app.ui.core.LoadingText
import com.dallevio.app.ui.core.ScreenColumn
import com.dallevio.app.ui.core.ScreenTitle
import com.dallevio.app.ui.core.localizedUiPair
import com.dallevio.app.ui.core.money
import com.dallevio.app.ui.core.myShopCompactDp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Business home screen; the back button is shown only when showBack is true.
 */
@Composable
fun BusinessDashboardScreen(
    client: MyShopApiClient,
    token: String,
    onBack: () -> Unit,
    onOpenShops: () -> Unit,
    onOpenSales: () -> Unit,
    onOpenCustomers: () -> Unit,
    onOpenTools: () -> Unit,
    onCreateShop: () -> Unit,
    showBack: Boolean,
    languageBangla: Boolean,
    onLanguageChange: (Boolean) -> Unit,
    onSwitchShop: () -> Unit
) {
    val context = LocalContext.current
    // Keyed on client, so a new client rebuilds the offline service; a new context alone does not.
    val offlineService = remember(client) { BusinessOfflineOperationalService(context, client) }
    // Starts true so the first frame shows the loading text instead of the empty message.
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val dashboard = remember { mutableStateOf<JSONObject?>(null) }
    val offline = remember { mutableStateOf(false) }
    // Runs again whenever token changes, e.g. after switching accounts, and is cancelled if the
    // screen leaves composition.
    LaunchedEffect(token) { loadBusinessDashboard(client, token, offlineService, loading, error, dashboard, offline) }

    ScreenColumn(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(myShopCompactDp(16f))) {
        ScreenTitle(localizedUiPair(languageBangla, "Business Dashboard", "Business Dashboard"), localizedUiPair(languageBangla, "Business ব্যবস্থাপনা", "Business Management"))
        OutlinedButton(onClick = { onLanguageChange(!languageBangla) }) { Text(if (languageBangla) "English" else "বাংলা") }
        val data = dashboard.value
        // The order sets priority: loading hides any error, and an error hides the data even when
        // an older dashboard is still held.
        when {
            loading.value -> LoadingText()
            error.value != null -> ErrorText(error.value!!)
            data == null -> EmptyText(localizedUiPair(languageBangla, "কোনো তথ্য নেই।", "Nothing to show."))
            else -> {
                if (offline.value) EmptyText(localizedUiPair(languageBangla, "Offline - সংরক্ষিত Dashboard দেখানো হচ্ছে", "Offline - showing the saved dashboard"))
                Row(horizontalArrangement = Arrangement.spacedBy(myShopCompactDp(8f))) {
                    // optInt gives 0 when the key is missing or not a number, so an incomplete
                    // reply shows 0 rather than failing.
                    InfoCard(localizedUiPair(languageBangla, "Shop", "Shops"), data.optInt("shop_count").toString(), Modifier.weight(1f))
                    InfoCard(localizedUiPair(languageBangla, "Customer", "Customers"), data.optInt("customer_count").toString(), Modifier.weight(1f))
                }
                // A missing total_due shows as zero, formatted by money.
                InfoCard(localizedUiPair(languageBangla, "মোট বাকি", "Total Due"), "৳ ${data.optDouble("total_due", 0.0).money()}", Modifier.fillMaxWidth())
                val shops = data.optJSONArray("shops")
                // Without a shops array nothing is listed; entries that are not objects are
                // skipped by the null-safe let.
                if (shops != null) for (index in 0 until shops.length()) {
                    shops.optJSONObject(index)?.let { Text("${it.optString("name")} · ${it.optString("status")}") }
                }
            }
        }
        Button(onClick = onOpenShops, modifier = Modifier.fillMaxWidth()) { Text(localizedUiPair(languageBangla, "আমার Shop", "My Shops")) }
        Button(onClick = onOpenSales, modifier = Modifier.fillMaxWidth()) { Text(localizedUiPair(languageBangla, "নতুন বিক্রি", "New Sale")) }
        Button(onClick = onOpenCustomers, modifier = Modifier.fillMaxWidth()) { Text(localizedUiPair(languageBangla, "Customer", "Customers")) }
        Button(onClick = onOpenTools, modifier = Modifier.fillMaxWidth()) { Text(localizedUiPair(languageBangla, "Tools", "Tools")) }
        OutlinedButton(onClick = onCreateShop, modifier = Modifier.fillMaxWidth()) { Text(localizedUiPair(languageBangla, "নতুন Shop তৈরি করুন", "Create Shop")) }
        OutlinedButton(onClick = onSwitchShop, modifier = Modifier.fillMaxWidth()) { Text(localizedUiPair(languageBangla, "Shop পরিবর্তন", "Switch Shop")) }
        if (showBack) BackButton(onBack)
    }
}

/**
 * GET /api/v1/business/dashboard into [dashboard]. When the backend cannot be reached, the
 * dashboard the offline sync last cached for the signed-in user is shown instead and [offline]
 * says so; a non-2xx reply shows the server's message.
 */
internal suspend fun loadBusinessDashboard(
    client: MyShopApiClient,
    token: String,
    offlineService: BusinessOfflineOperationalService,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    dashboard: MutableState<JSONObject?>,
    offline: MutableState<Boolean>
) {
    // Clearing error first means a reload removes the old message while the new request runs.
    loading.value = true
    error.value = null
    // The request runs on Dispatchers.IO, and its Result is handled back in the caller's context,
    // where the states are written.
    withContext(Dispatchers.IO) { dashboardResult(client, token) }
        .onSuccess { response ->
            val data = response.json()?.optJSONObject("data")
            // Both a 2xx status and a data object are required; a 2xx reply without data goes to
            // the error branch, e.g. showing "HTTP 200" if there is no message.
            if (response.statusCode in 200..299 && data != null) {
                dashboard.value = data
                offline.value = false
            } else {
                // A reply whose message is blank or missing shows the status, e.g. a bare 500
                // gives "HTTP 500". The previously held dashboard is not cleared here.
                error.value = response.json()?.optString("message").orEmpty().ifBlank { "HTTP ${response.statusCode}" }
            }
        }
        .onFailure { failure ->
            val cached = withContext(Dispatchers.IO) { offlineService.currentUserScope()?.let(offlineService::cachedBusinessDashboard) }
            // Only network failures fall back to the cache; other exceptions, or a network failure
            // with nothing cached, show the failure's message.
            if (offlineService.isNetworkFailure(failure) && cached != null) {
                dashboard.value = cached
                offline.value = true
            } else {
                error.value = failure.message ?: "Could not load the dashboard."
            }
        }
    // Cleared after either branch, so the when block below leaves the loading text.
    loading.value = false
}
