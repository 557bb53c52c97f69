/*
 * Turns the dashboard's make-active handling into a function object that takes no arguments. The
 * constructor captures the flags, API client, token, shop id, context, offline service and the
 * MutableState holders for shop, summary, lifecycle, coming-soon items and order count. Because
 * the holders themselves are captured, not their values, makeActive sees whatever they contain
 * when invoke runs, not what they held at construction.
 */
package com.dallevio.app.ui.business

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dallevio.app.data.offline.BusinessOfflineOperationalService
import com.dallevio.app.data.remote.MyShopApiClient
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** Dashboard callback that forwards its captured state to [makeActive]. */
internal class BusinessShopDashboardMakeActiveAction(
    private val isInactive: Boolean,
    private val scope: CoroutineScope,
    private val activating: MutableState<Boolean>,
    private val offlineMode: MutableState<Boolean>,
    private val activationNotice: MutableState<String>,
    private val client: MyShopApiClient,
    private val token: String,
    private val shopId: String,
    private val languageBangla: Boolean,
    private val context: Context,
    private val offlineService: BusinessOfflineOperationalService,
    private val userScope: String,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val shop: MutableState<JSONObject>,
    private val summary: MutableState<JSONObject>,
    private val lifecycle: MutableState<JSONObject>,
    private val comingSoon: MutableState<List<JSONObject>>,
    private val orderCount: MutableState<Int>
) : () -> Unit {
    /**
     * Each captured value is passed to makeActive by position, in constructor order, so swapping
     * two same-typed arguments such as token and shopId would still compile.
     */
    override fun invoke() = makeActive(
        isInactive, scope, activating, offlineMode, activationNotice, client, token, shopId,
        languageBangla, context, offlineService, userScope, loading, error, shop, summary,
        lifecycle, comingSoon, orderCount
    )
}
