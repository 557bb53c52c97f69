/*
 * Posts an empty JSON body to one shop's inactive endpoint, the mirror of activateShop's active
 * path.
 */
package com.dallevio.app.ui.customer

import com.dallevio.app.data.remote.ApiResponse
import com.dallevio.app.data.remote.MyShopApiClient
import org.json.JSONObject

fun deactivateShop(client: MyShopApiClient, token: String, shopId: String): Result<ApiResponse> =
    client.post(token, "/api/v1/customer/shops/$shopId/inactive", JSONObject())
