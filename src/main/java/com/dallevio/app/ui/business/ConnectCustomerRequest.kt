/*
 * POSTs the payload to the shop's customer-connect path; a null payload throws
 * NullPointerException first.
 */
package com.dallevio.app.ui.business

import com.dallevio.app.data.remote.MyShopApiClient
import org.json.JSONObject

suspend fun connectCustomerRequest(client: MyShopApiClient, token: String, shopId: String, payload: JSONObject?) =
    client.post(token, "/api/v1/business/shops/$shopId/customers/connect", payload!!)
