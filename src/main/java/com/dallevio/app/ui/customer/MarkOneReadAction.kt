/*
 * Marks one notification read by id on the IO dispatcher. Afterwards it clears workingId, and it
 * increments reloadNonce only when the request succeeded.
 */
package com.dallevio.app.ui.customer

import androidx.compose.runtime.MutableState
import com.dallevio.app.data.remote.MyShopApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal data class MarkOneReadAction(
    private val client: MyShopApiClient,
    private val token: String,
    private val id: Int,
    private val workingId: MutableState<Int?>,
    private val reloadNonce: MutableState<Int>,
) {
    suspend fun execute() {
        val result = withContext(Dispatchers.IO) {
            MarkOneReadRequest(client, token, id)()
        }
        // Reset to null on failure too, which releases the in-progress marker for this id.
        workingId.value = null
        if (result.isSuccess) {
            reloadNonce.value += 1
        }
    }
}
