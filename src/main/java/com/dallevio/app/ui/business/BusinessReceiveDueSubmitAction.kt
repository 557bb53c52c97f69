/*
 * Wraps a due-receipt submission as a no-argument callback that hands the offline service, Android
 * context, API client and UI state to submitReceiveDue on each invoke. Nothing runs at
 * construction; all the work happens in the forwarded call.
 */
package com.dallevio.app.ui.business

import android.content.Context

import androidx.compose.runtime.MutableState

import com.dallevio.app.data.offline.BusinessOfflineOperationalService
import com.dallevio.app.data.remote.MyShopApiClient

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

/**
 * selectedOutstanding, userScope and selectedRow are fixed when the action is built; only the
 * MutableState arguments reflect later changes.
 */
internal class BusinessReceiveDueSubmitAction(
    private val languageBangla: Boolean,
    private val selectedOutstanding: Double,
    private val userScope: String,
    private val selectedRow: JSONObject?,
    private val scope: CoroutineScope,
    private val selectedCustomerId: MutableState<String>,
    private val amount: MutableState<String>,
    private val error: MutableState<String>,
    private val submitting: MutableState<Boolean>,
    private val context: Context,
    private val offlineService: BusinessOfflineOperationalService,
    private val shopId: String,
    private val onBack: () -> Unit,
    private val client: MyShopApiClient,
    private val token: String,
    private val onCompleted: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        submitReceiveDue(languageBangla, selectedOutstanding, userScope, selectedRow, scope, selectedCustomerId, amount, error, submitting, context, offlineService, shopId, onBack, client, token, onCompleted)
    }
}
