/*
 * Issues a GET for one order's edit data under the given shop and returns the client's Result
 * unchanged.
 */
package com.dallevio.app.ui.business

import com.dallevio.app.data.remote.ApiResponse
import com.dallevio.app.data.remote.MyShopApiClient

internal suspend fun fetchOrderEdit(client: MyShopApiClient, token: String, shopId: String, orderId: Int): Result<ApiResponse> =
    client.get(token, "/api/v1/business/shops/$shopId/order-requests/$orderId/edit")
