/*
 * Fetches business help content by GET and returns the client's Result as is.
 */
package com.dallevio.app.ui.business

import com.dallevio.app.data.remote.ApiResponse
import com.dallevio.app.data.remote.MyShopApiClient

suspend fun helpResult(client: MyShopApiClient, token: String): Result<ApiResponse> =
    client.get(token, "/api/v1/business/help")
