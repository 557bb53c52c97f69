/*
 * Runs the mark-all-read request on the IO dispatcher, then updates two pieces of shared Compose
 * state once it returns.
 */
package com.dallevio.app.ui.customer

import androidx.compose.runtime.MutableState
import com.dallevio.app.data.remote.MyShopApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private data class MarkAllReadAction(
    private val client: MyShopApiClient,
    private val token: String,
    private val markAllWorking: MutableState<Boolean>,
    private val reloadNonce: MutableState<Int>,
) {
    suspend fun execute() {
        val result = withContext(Dispatchers.IO) {
            MarkAllReadRequest(client, token)()
        }
        // Cleared whether the request succeeded or failed.
        markAllWorking.value = false
        if (result.isSuccess) {
            // A changed counter tells readers of reloadNonce to reload; on failure the counter
            // stays as it was.
            reloadNonce.value += 1
        }
    }
}
