/*
 * Sends the JSON body by an authenticated PUT to the shop's edit-display path and returns the
 * client's Result to the caller.
 */
package com.dallevio.app.ui.customer

import com.dallevio.app.data.remote.ApiResponse
import com.dallevio.app.data.remote.MyShopApiClient
import org.json.JSONObject

internal suspend fun customerShopEditDisplayPutCall(
    apiClient: MyShopApiClient,
    token: String,
    shopId: String,
    body: JSONObject?,
): Result<ApiResponse> =
    apiClient.put(token, "/api/v1/customer/shops/$shopId/edit-display", body!!)
