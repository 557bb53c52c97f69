/*
 * Turns subscription renewal into a function object that takes no arguments. The selected plan,
 * billing code, payment method and reference are MutableState holders, as are the error,
 * submitting and loading flags and the state, plans and methods lists. Each invoke therefore hands
 * renew the live holders, so it works with the user's current choices, not those present when the
 * object was built.
 */
package com.dallevio.app.ui.business

import androidx.compose.runtime.MutableState
import com.dallevio.app.data.remote.MyShopApiClient
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** Subscription screen callback that forwards its captured state to [renew]. */
internal class BusinessSubscriptionRenewAction(
    private val subscriptionBangla: Boolean,
    private val scope: CoroutineScope,
    private val selectedPlanId: MutableState<Int?>,
    private val selectedBillingCode: MutableState<String>,
    private val selectedPaymentMethod: MutableState<String>,
    private val reference: MutableState<String>,
    private val error: MutableState<String>,
    private val submitting: MutableState<Boolean>,
    private val client: MyShopApiClient,
    private val token: String,
    private val shopId: String,
    private val loading: MutableState<Boolean>,
    private val state: MutableState<JSONObject?>,
    private val plans: MutableState<List<JSONObject>>,
    private val methods: MutableState<List<JSONObject>>
) : () -> Unit {
    /**
     * Each value is passed to renew by position, in constructor order.
     */
    override fun invoke() = renew(
        subscriptionBangla, scope, selectedPlanId, selectedBillingCode, selectedPaymentMethod,
        reference, error, submitting, client, token, shopId, loading, state, plans, methods
    )
}
