/*
 * POSTs an empty JSON body to whatever path the caller supplies and returns the client's Result.
 */
package com.dallevio.app.ui.business

import com.dallevio.app.data.remote.ApiResponse
import com.dallevio.app.data.remote.MyShopApiClient
import org.json.JSONObject

suspend fun toggleCustomerStatusResult(
    client: MyShopApiClient,
    token: String,
    path: String,
): Result<ApiResponse> = client.post(token, path, JSONObject())
