/*
 * Shows the web form for a sale or due payment inside the hybrid layout, picking its path from
 * receiveDue, walkIn and customerId. An offline submit bridge built from the same inputs is handed
 * to the page. Paths the page reports back are mapped to native navigation: back, dashboard and
 * shop home call onBack, and completion markers or single customer paths call onCompleted with a
 * customer id or null.
 */
package com.dallevio.app.ui.business

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.dallevio.app.core.model.AuthSession
import com.dallevio.app.data.remote.MyShopApiClient
import com.dallevio.app.ui.core.MyShopHybridLayout
import com.dallevio.app.ui.web.MyShopWebPage

@Composable
fun BusinessHybridTransactionScreen(
    session: AuthSession,
    baseUrl: String,
    client: MyShopApiClient,
    token: String,
    userScope: String,
    shopId: String,
    walkIn: Boolean,
    receiveDue: Boolean,
    customerId: String? = null,
    languageBangla: Boolean,
    onBack: () -> Unit,
    onCompleted: (String?) -> Unit,
    onSessionExpired: () -> Unit
) {
    val context = LocalContext.current.applicationContext
    // The remember keys rebuild the bridge whenever any listed input changes, so a changed shop or
    // customer gets a new bridge.
    val bridge = remember(context, client, token, userScope, shopId, walkIn, receiveDue, customerId) {
        BusinessHybridOfflineSubmitBridge(
            context = context,
            client = client,
            userScope = userScope,
            shopId = shopId,
            walkIn = walkIn,
            receiveDue = receiveDue,
            fixedCustomerPublicId = customerId
        )
    }
    // A missing or blank id gives an empty string; for example " c12 " becomes "?customer_id=c12".
    val query = customerId
        ?.trim()
        ?.takeIf { it.isNotBlank() }
        ?.let { "?customer_id=${Uri.encode(it)}" }
        .orEmpty()
    val path = if (receiveDue) {
        // With a customer id, the payment path names the customer directly; otherwise the id, if
        // any, travels in the query.
        if (!customerId.isNullOrBlank()) {
            "/shops/${shopId}/customers/${Uri.encode(customerId)}/payments/create"
        } else {
            "/shops/${shopId}/payments/create${query}"
        }
    } else {
        // Walk-in sales drop the customer query entirely.
        if (walkIn) "/shops/${shopId}/sales/create?walk_in=1" else "/shops/${shopId}/sales/create${query}"
    }

    MyShopHybridLayout {
        MyShopWebPage(
            session = session,
            baseUrl = baseUrl,
            path = path,
            languageBangla = languageBangla,
            offlineTransactionBridge = bridge,
            onSessionExpired = onSessionExpired,
            onNativeDashboardRequested = { completedPath ->
                when {
                    completedPath == "__ANDROID_BACK__" -> {
                        onBack()
                        true
                    }
                    completedPath == "/dashboard" -> {
                        onBack()
                        true
                    }
                    completedPath == "/shops/$shopId" -> {
                        onBack()
                        true
                    }
                    // The suffix after the marker is matched against this shop's customer path:
                    // ":/shops/7/customers/c12" gives "c12", any other suffix gives null, and
                    // onCompleted runs either way.
                    completedPath.startsWith("__ANDROID_TRANSACTION_COMPLETED__:") -> {
                        val nextPath = completedPath.removePrefix("__ANDROID_TRANSACTION_COMPLETED__:")
                        val customer = Regex("^/shops/$shopId/customers/([^/]+)$")
                            .matchEntire(nextPath)
                            ?.groupValues
                            ?.getOrNull(1)
                        onCompleted(customer)
                        true
                    }
                    completedPath.startsWith("/shops/$shopId/customers/") -> {
                        val customerId = completedPath.removePrefix("/shops/$shopId/customers/")
                        // Only a single path segment counts, so "/shops/7/customers/c12/edit"
                        // returns false.
                        if (customerId.isNotBlank() && !customerId.contains("/")) {
                            onCompleted(customerId)
                            true
                        } else {
                            false
                        }
                    }
                    else -> false
                }
            }
        )
    }

}
