/*
 * Posts a payload to one shop's connect-customer endpoint, with shopId inserted into the path as
 * given, and returns the client's Result without inspecting it.
 */
package com.dallevio.app.ui.business

import com.dallevio.app.data.remote.ApiResponse
import com.dallevio.app.data.remote.MyShopApiClient
import org.json.JSONObject

class BusinessToolsConnectCustomerResult(private val client: MyShopApiClient, private val token: String, private val shopId: String, private val payload: JSONObject) {
    suspend operator fun invoke(): Result<ApiResponse> =
        client.post(token, "/api/v1/business/shops/$shopId/customers/connect", payload)
}
