/*
 * Turns sending a support message into a function object that takes no arguments. The conversation
 * id and the support context type and shop id are fixed at construction. The draft message, the
 * sending and new-messages flags, the scroll request counter and the list state are shared
 * holders, so send works with their values at call time.
 */
package com.dallevio.app.ui.business

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.dallevio.app.data.remote.MyShopApiClient
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** Support conversation callback that forwards its captured state to [send]. */
internal class BusinessSupportConversationSendAction(
    private val scope: CoroutineScope,
    private val message: MutableState<String>,
    private val sending: MutableState<Boolean>,
    private val client: MyShopApiClient,
    private val token: String,
    private val conversationId: Int,
    private val supportContextType: String,
    private val supportContextShopId: String,
    private val newMessagesPending: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val conversation: MutableState<JSONObject?>,
    private val listState: LazyListState,
    private val scrollToBottomRequest: MutableState<Int>
) : () -> Unit {
    /**
     * Each value is passed to send by position, in constructor order.
     */
    override fun invoke() = send(
        scope, message, sending, client, token, conversationId, supportContextType, supportContextShopId,
        newMessagesPending, loading, error, conversation, listState, scrollToBottomRequest
    )
}
