/*
 * Packages the arguments of businessFinancialCorrectionSubmitSale into a () -> Unit object, so the
 * sale-correction submit can be used as a plain no-argument callback; every invoke passes the same
 * fourteen constructor values straight through.
 */
package com.dallevio.app.ui.business

import com.dallevio.app.data.remote.MyShopApiClient
import org.json.JSONObject

/**
 * The form fields, the two flags and the payload are kept as MutableState references, so edits
 * made after construction are still seen when the action runs, while token, shopId and customerId
 * stay fixed once constructed.
 */
class BusinessFinancialCorrectionSubmitAction(
    private val languageBangla: Boolean,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val selectedSaleId: androidx.compose.runtime.MutableState<Int?>,
    private val correctedSaleAmount: androidx.compose.runtime.MutableState<String>,
    private val correctedReceivedAmount: androidx.compose.runtime.MutableState<String>,
    private val reason: androidx.compose.runtime.MutableState<String>,
    private val error: androidx.compose.runtime.MutableState<String?>,
    private val working: androidx.compose.runtime.MutableState<Boolean>,
    private val client: MyShopApiClient,
    private val token: String,
    private val shopId: String,
    private val customerId: String,
    private val payload: androidx.compose.runtime.MutableState<JSONObject>,
    private val loading: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Named arguments tie each value to its parameter by name, so reordering either parameter
        // list cannot silently swap the two amount strings.
        businessFinancialCorrectionSubmitSale(
            languageBangla = languageBangla,
            scope = scope,
            selectedSaleId = selectedSaleId,
            correctedSaleAmount = correctedSaleAmount,
            correctedReceivedAmount = correctedReceivedAmount,
            reason = reason,
            error = error,
            working = working,
            client = client,
            token = token,
            shopId = shopId,
            customerId = customerId,
            payload = payload,
            loading = loading
        )
    }
}
