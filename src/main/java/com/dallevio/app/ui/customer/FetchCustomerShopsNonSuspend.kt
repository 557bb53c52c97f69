/*
 * Sends an authenticated GET for the customer's shop list and returns the client's Result.
 */
package com.dallevio.app.ui.customer

import com.dallevio.app.data.remote.ApiResponse
import com.dallevio.app.data.remote.MyShopApiClient

fun fetchCustomerShops(client: MyShopApiClient, token: String): Result<ApiResponse> =
    client.get(token, "/api/v1/customer/shops")
