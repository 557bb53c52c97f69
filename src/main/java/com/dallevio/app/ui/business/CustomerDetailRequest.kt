/*
 * GETs one customer's detail, with shopId and customerId inserted as path segments.
 */
package com.dallevio.app.ui.business

import com.dallevio.app.data.remote.MyShopApiClient

suspend fun customerDetailRequest(client: MyShopApiClient, token: String, shopId: String, customerId: String) =
    client.get(token, "/api/v1/business/shops/$shopId/customers/$customerId")
