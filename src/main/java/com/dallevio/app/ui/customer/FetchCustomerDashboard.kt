/*
 * Passes the token and the fixed dashboard path to the client's get and returns its Result
 * unchanged.
 */
package com.dallevio.app.ui.customer

import com.dallevio.app.data.remote.ApiResponse
import com.dallevio.app.data.remote.MyShopApiClient

suspend fun fetchCustomerDashboard(client: MyShopApiClient, token: String): Result<ApiResponse> {
    return client.get(token, "/api/v1/customer/dashboard")
}
