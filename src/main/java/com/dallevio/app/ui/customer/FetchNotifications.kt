/*
 * Fetches the customer's notifications with the given token, asking the server for at most 100 per
 * call.
 */
package com.dallevio.app.ui.customer

import com.dallevio.app.data.remote.ApiResponse
import com.dallevio.app.data.remote.MyShopApiClient

class FetchNotifications(
    private val client: MyShopApiClient,
    private val token: String,
) {
    suspend operator fun invoke(): Result<ApiResponse> = client.get(token, "/api/v1/customer/notifications?limit=100")
}
