/*
 * Behaves exactly like fetchCustomerDashboard, handing the same fixed dashboard path and token to
 * the client's get.
 */
package com.dallevio.app.ui.customer

import com.dallevio.app.data.remote.ApiResponse
import com.dallevio.app.data.remote.MyShopApiClient

suspend fun fetchCustomerDashboardClone(client: MyShopApiClient, token: String): Result<ApiResponse> {
    return client.get(token, "/api/v1/customer/dashboard")
}
