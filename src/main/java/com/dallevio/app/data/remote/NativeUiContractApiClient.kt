/*
 * Fetches a native UI contract by id on the IO dispatcher and unwraps the response envelope into
 * its data object.
 */
package com.dallevio.app.data.remote

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.URLEncoder

class NativeUiContractApiClient(
    private val client: MyShopApiClient,
) {
    suspend fun getContract(token: String, contractId: String): Result<JSONObject> = withContext(
        Dispatchers.IO,
    ) {
        // Inside mapCatching, any thrown error becomes a failed Result: a null JSON, a success
        // flag that is not true, or a missing data object.
        client.get(token, "/api/v1/native/contracts/${encodePathSegment(contractId)}").mapCatching { response ->
            val root = response.json() ?: error("Invalid native contract response")
            if (!root.optBoolean("success", false)) {
                error(root.optString("message", "Native contract request failed."))
            }
            root.getJSONObject("data")
        }
    }

    /**
     * URLEncoder turns spaces into "+"; replacing those with "%20" makes "a b" into "a%20b" for a
     * path segment.
     */
    private fun encodePathSegment(segment: String): String = URLEncoder
        .encode(segment, Charsets.UTF_8.name())
        .replace("+", "%20")
}
