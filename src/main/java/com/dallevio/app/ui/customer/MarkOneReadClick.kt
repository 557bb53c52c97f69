/*
 * Click handler for one notification: it reads the id, marks that id as working, then launches
 * MarkOneReadAction in the given scope.
 */
package com.dallevio.app.ui.customer

import androidx.compose.runtime.MutableState
import com.dallevio.app.data.remote.MyShopApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

private data class MarkOneReadClick(
    private val item: JSONObject,
    private val scope: CoroutineScope,
    private val workingId: MutableState<Int?>,
    private val client: MyShopApiClient,
    private val token: String,
    private val reloadNonce: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        // optInt yields 0 when the item has no usable id, and that 0 is then sent in the request
        // path.
        val id = item.optInt("id")
        workingId.value = id
        scope.launch {
            MarkOneReadAction(client, token, id, workingId, reloadNonce).execute()
        }
    }
}
