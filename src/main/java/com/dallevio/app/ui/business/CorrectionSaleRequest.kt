/*
 * POSTs the correction body to the sale-corrections path of one customer in one shop, returning
 * the client's result.
 */
package com.dallevio.app.ui.business

import com.dallevio.app.data.remote.MyShopApiClient
import org.json.JSONObject

suspend fun correctionSaleRequest(client: MyShopApiClient, token: String, shopId: String, customerId: String, body: JSONObject) =
    client.post(token, "/api/v1/business/shops/$shopId/customers/$customerId/corrections/sale", body)
