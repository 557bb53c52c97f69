/*
 * Posts an empty JSON body to one shop's active endpoint, returning the client's Result.
 */
package com.dallevio.app.ui.customer

import com.dallevio.app.data.remote.ApiResponse
import com.dallevio.app.data.remote.MyShopApiClient
import org.json.JSONObject

fun activateShop(client: MyShopApiClient, token: String, shopId: String): Result<ApiResponse> =
    client.post(token, "/api/v1/customer/shops/$shopId/active", JSONObject())
