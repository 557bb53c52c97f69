/*
 * Passes the token and the fixed shop-list path to the client's get and returns its Result
 * unchanged.
 */
package com.dallevio.app.ui.customer

import com.dallevio.app.data.remote.ApiResponse
import com.dallevio.app.data.remote.MyShopApiClient

suspend fun fetchShopList(client: MyShopApiClient, token: String): Result<ApiResponse> {
    return client.get(token, "/api/v1/customer/shops")
}
