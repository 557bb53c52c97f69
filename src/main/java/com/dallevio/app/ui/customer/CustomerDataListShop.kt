/*
 * Extension that hands the token and a path built from shopId to the client's get.
 */
package com.dallevio.app.ui.customer

import com.dallevio.app.data.remote.MyShopApiClient

suspend fun MyShopApiClient.fetchDataListShop(token: String, shopId: String) =
    get(token, "/api/v1/customer/shops/$shopId")
