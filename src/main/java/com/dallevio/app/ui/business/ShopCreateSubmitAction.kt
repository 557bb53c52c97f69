/*
 * Bundles the shop-creation form state and its dependencies into a no-argument callable, so a
 * screen can hand it directly to a submit control. Invoking it passes everything to
 * shopCreateSubmit. The name, address, mobile and plan holders are shared MutableState instances,
 * so shopCreateSubmit reads their values at call time, not values captured when the action was
 * built. Its writes to error and submitting reach the screen the same way.
 */
package com.dallevio.app.ui.business

import androidx.compose.runtime.MutableState
import com.dallevio.app.data.remote.MyShopApiClient
import kotlinx.coroutines.CoroutineScope

internal class ShopCreateSubmitAction(
    private val languageBangla: Boolean,
    private val scope: CoroutineScope,
    private val shopName: MutableState<String>,
    private val address: MutableState<String>,
    private val mobile: MutableState<String>,
    private val error: MutableState<String?>,
    private val submitting: MutableState<Boolean>,
    private val selectedPlan: MutableState<String>,
    private val client: MyShopApiClient,
    private val token: String?,
    private val onCreated: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        shopCreateSubmit(
            languageBangla = languageBangla,
            scope = scope,
            shopName = shopName,
            address = address,
            mobile = mobile,
            error = error,
            submitting = submitting,
            selectedPlan = selectedPlan,
            client = client,
            token = token,
            onCreated = onCreated,
        )
    }
}
