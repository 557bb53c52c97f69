/*
 * GETs a caller-built path as is, adding no prefix or ids.
 */
package com.dallevio.app.ui.business

import com.dallevio.app.data.remote.MyShopApiClient

suspend fun customerHistoryRequest(client: MyShopApiClient, token: String, path: String) =
    client.get(token, path)
