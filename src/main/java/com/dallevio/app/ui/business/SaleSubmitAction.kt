/*
 * Packages every input of a sale submission into an object that can be used wherever a no-argument
 * callback is expected, such as a button handler. Invoking it forwards all captured values
 * unchanged to saleSubmit. The MutableState holders for the amounts, description, error and
 * submitting flag are the same instances the screen reads, so saleSubmit sees their current
 * contents and its writes show up in the UI. The plain values, such as the walk-in flag, the
 * selected customer, the previous outstanding and the token, are fixed at construction, so a new
 * instance is needed when any of them changes.
 */
package com.dallevio.app.ui.business

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dallevio.app.data.offline.BusinessOfflineOperationalService
import com.dallevio.app.data.remote.MyShopApiClient
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class SaleSubmitAction(
    private val walkIn: Boolean,
    private val languageBangla: Boolean,
    private val selectedCustomer: JSONObject?,
    private val previousOutstanding: Double,
    private val userScope: String,
    private val scope: CoroutineScope,
    private val saleAmount: MutableState<String>,
    private val receivedAmount: MutableState<String>,
    private val error: MutableState<String?>,
    private val submitting: MutableState<Boolean>,
    private val productDescription: MutableState<String>,
    private val context: Context,
    private val offlineService: BusinessOfflineOperationalService,
    private val shopId: String,
    private val onBack: () -> Unit,
    private val client: MyShopApiClient,
    private val token: String?,
    private val onCompleted: (String) -> Unit,
    private val selectedCustomerPublicId: String,
) : () -> Unit {
    /**
     * Arguments are passed by name, so reordering saleSubmit's parameters cannot silently swap
     * values such as the two amount states.
     */
    override fun invoke() {
        saleSubmit(
            walkIn = walkIn,
            languageBangla = languageBangla,
            selectedCustomer = selectedCustomer,
            previousOutstanding = previousOutstanding,
            userScope = userScope,
            scope = scope,
            saleAmount = saleAmount,
            receivedAmount = receivedAmount,
            error = error,
            submitting = submitting,
            productDescription = productDescription,
            context = context,
            offlineService = offlineService,
            shopId = shopId,
            onBack = onBack,
            client = client,
            token = token,
            onCompleted = onCompleted,
            selectedCustomerPublicId = selectedCustomerPublicId,
        )
    }
}
