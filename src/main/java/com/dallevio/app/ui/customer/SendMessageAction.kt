/*
 * Packages everything needed to send a message in an open conversation into a no-argument function
 * object that can be passed wherever a () -> Unit is expected.
 */
package com.dallevio.app.ui.customer

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.dallevio.app.data.remote.MyShopApiClient
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class SendMessageAction(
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
) : (() -> Unit) {
    override fun invoke() {
        // Every invocation forwards the stored objects to send. The MutableState holders and
        // listState are kept by reference, so send reads their current contents. The token,
        // conversationId and support context values stay fixed for the life of this instance.
        send(
            scope,
            message,
            sending,
            client,
            token,
            conversationId,
            supportContextType,
            supportContextShopId,
            newMessagesPending,
            loading,
            error,
            conversation,
            listState,
            scrollToBottomRequest
        )
    }
}
