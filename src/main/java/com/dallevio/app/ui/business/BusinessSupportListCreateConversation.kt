/*
 * Wraps the create-conversation action as a no-argument function, so it can be passed where a ()
 * -> Unit callback is expected; each invoke forwards all captured states and settings to
 * businessSupportListScreenCreateConversation.
 */
package com.dallevio.app.ui.business

import androidx.compose.runtime.MutableState
import com.dallevio.app.data.remote.MyShopApiClient
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class BusinessSupportListCreateConversation(private val scope: CoroutineScope, private val message: MutableState<String>, private val creating: MutableState<Boolean>, private val supportContextType: String?, private val supportContextShopId: String?, private val subject: MutableState<String>, private val client: MyShopApiClient, private val token: String, private val loading: MutableState<Boolean>, private val error: MutableState<String?>, private val conversations: MutableState<List<JSONObject>>) : () -> Unit {
    
    /**
     * Holds no state of its own; every call passes the same MutableState objects, so repeated
     * calls act on shared state.
     */
    override fun invoke() {
        businessSupportListScreenCreateConversation(scope, message, creating, supportContextType, supportContextShopId, subject, client, token, loading, error, conversations)
    }
}
