package com.dallevio.app.ui.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.dallevio.app.data.remote.MyShopApiClient
import com.dallevio.app.ui.core.BackButton
import com.dallevio.app.ui.core.EmptyText
import com.dallevio.app.ui.core.ErrorText
import com.dallevio.app.ui.core.LoadingText
import com.dallevio.app.ui.core.ScreenColumn
import com.dallevio.app.ui.core.ScreenTitle
import com.dallevio.app.ui.core.localizedUiPair
import com.dallevio.app.ui.core.money
import com.dallevio.app.ui.core.myShopCompactDp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun BusinessShopListScreen(
    client: MyShopApiClient,
    token: String,
    languageBangla: Boolean,
    onBack: () -> Unit,
    onOpenDashboard: (String) -> Unit,
    onOpenSale: (String) -> Unit,
    onAddShop: () -> Unit
) {
    ScreenColumn(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(myShopCompactDp(16f))) {
        ScreenTitle(localizedUiPair(languageBangla, "আমার Shop", "My Shops"), localizedUiPair(languageBangla, "সক্রিয় Shop", "Active shops"))
        Button(onClick = onAddShop, modifier = Modifier.fillMaxWidth()) { Text(localizedUiPair(languageBangla, "নতুন Shop যোগ করুন", "Add Shop")) }
        ActiveShopsList(client, token, languageBangla) { shop ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(myShopCompactDp(12f)), verticalArrangement = Arrangement.spacedBy(myShopCompactDp(6f))) {
                    Text(shop.name, style = MaterialTheme.typography.titleMedium)
                    listOf(shop.address, shop.mobile, "${shop.plan} · ${shop.subscription.ifBlank { shop.status }}")
                        .filter { it.isNotBlank() }.forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
                    Text(
                        localizedUiPair(languageBangla, "Customer: ${shop.customerCount}  ·  বাকি: ৳ ${shop.totalDue.money()}", "Customers: ${shop.customerCount}  ·  Due: ৳ ${shop.totalDue.money()}"),
                        style = MaterialTheme.typography.bodySmall
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(myShopCompactDp(8f))) {
                        Button(onClick = { onOpenDashboard(shop.shopId) }) { Text(localizedUiPair(languageBangla, "Dashboard", "Dashboard")) }
                        OutlinedButton(onClick = { onOpenSale(shop.shopId) }) { Text(localizedUiPair(languageBangla, "নতুন বিক্রি", "New Sale")) }
                    }
                }
            }
        }
        BackButton(onBack)
    }
}

/**
 * The owner's active shops (GET /api/v1/business/shops?status=active), with loading, error (the
 * server's message) and empty states; [row] draws each shop. Shared by the shop list, the sales
 * entry and the shop chooser.
 */
@Composable
internal fun ActiveShopsList(client: MyShopApiClient, token: String, languageBangla: Boolean, row: @Composable (BusinessShopItem) -> Unit) {
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var shops by remember { mutableStateOf(listOf<BusinessShopItem>()) }
    LaunchedEffect(token) {
        withContext(Dispatchers.IO) { activeShopsResult(client, token) }
            .onSuccess { response ->
                val array = response.json()?.optJSONObject("data")?.optJSONArray("shops")
                if (response.statusCode in 200..299 && array != null) {
                    shops = (0 until array.length()).mapNotNull { array.optJSONObject(it) }.map {
                        BusinessShopItem(
                            it.optString("shop_id"), it.optString("name"), it.optString("address"), it.optString("mobile"),
                            it.optString("subscription"), it.optString("status"), it.optString("plan"),
                            it.optDouble("total_sales", 0.0), it.optDouble("total_received", 0.0), it.optDouble("total_due", 0.0),
                            it.optInt("customer_count")
                        )
                    }
                } else {
                    error = response.json()?.optString("message").orEmpty().ifBlank { "HTTP ${response.statusCode}" }
                }
            }
            .onFailure { error = it.message ?: "Could not load shops." }
        loading = false
    }
    when {
        loading -> LoadingText()
        error != null -> ErrorText(error!!)
        shops.isEmpty() -> EmptyText(localizedUiPair(languageBangla, "কোনো সক্রিয় Shop নেই।", "No active shops."))
        else -> shops.forEach { row(it) }
    }
}
