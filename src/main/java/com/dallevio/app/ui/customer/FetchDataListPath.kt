/*
 * Forwards the caller's path and token to the client's get as given, so the caller must supply the
 * full path.
 */
package com.dallevio.app.ui.customer

import com.dallevio.app.data.remote.ApiResponse
import com.dallevio.app.data.remote.MyShopApiClient

suspend fun fetchDataListPath(client: MyShopApiClient, token: String, path: String): Result<ApiResponse> {
    return client.get(token, path)
}
