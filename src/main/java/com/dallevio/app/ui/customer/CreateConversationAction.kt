/*
 * Wraps the inputs for creating a support conversation in a no-argument function object, so it can
 * be passed wherever a () -> Unit is expected.
 */
package com.dallevio.app.ui.customer

import androidx.compose.runtime.MutableState
import com.dallevio.app.data.remote.MyShopApiClient
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

private class CreateConversationAction(
    private val scope: CoroutineScope,
    private val message: MutableState<String>,
    private val creating: MutableState<Boolean>,
    private val supportContextType: String,
    private val supportContextShopId: String,
    private val subject: MutableState<String>,
    private val client: MyShopApiClient,
    private val token: String,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val conversations: MutableState<List<JSONObject>>
) : (() -> Unit) {
    override fun invoke() {
        // Each call hands the same stored objects to createConversation; the MutableState holders
        // are kept by reference, so the call sees their contents at invocation time, not at
        // construction.
        createConversation(
            scope,
            message,
            creating,
            supportContextType,
            supportContextShopId,
            subject,
            client,
            token,
            loading,
            error,
            conversations
        )
    }
}
