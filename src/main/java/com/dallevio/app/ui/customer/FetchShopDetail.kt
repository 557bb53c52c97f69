/*
 * Requests the same path as fetchDataListShop, with shopId placed into it as given, and returns
 * the client's Result.
 */
package com.dallevio.app.ui.customer

import com.dallevio.app.data.remote.ApiResponse
import com.dallevio.app.data.remote.MyShopApiClient

suspend fun fetchShopDetail(client: MyShopApiClient, token: String, shopId: String): Result<ApiResponse> {
    return client.get(token, "/api/v1/customer/shops/$shopId")
}
