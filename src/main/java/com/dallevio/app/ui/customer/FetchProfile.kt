/*
 * Passes the token with the fixed /api/v1/me path to the client's get and returns its Result.
 */
package com.dallevio.app.ui.customer

import com.dallevio.app.data.remote.ApiResponse
import com.dallevio.app.data.remote.MyShopApiClient

suspend fun fetchProfile(client: MyShopApiClient, token: String): Result<ApiResponse> {
    return client.get(token, "/api/v1/me")
}
