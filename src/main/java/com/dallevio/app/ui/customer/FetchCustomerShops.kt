/*
 * Requests the customer's shop list with a GET to the shops endpoint and returns the client's
 * Result unchanged.
 */
package com.dallevio.app.ui.customer

import com.dallevio.app.data.remote.ApiResponse
import com.dallevio.app.data.remote.MyShopApiClient

import kotlin.Result

suspend fun fetchCustomerShops(client: MyShopApiClient, token: String): Result<ApiResponse> = client.get(token, "/api/v1/customer/shops")
