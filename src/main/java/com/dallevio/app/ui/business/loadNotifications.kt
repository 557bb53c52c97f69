/*
 * Requests the business notification list with the caller's token; shopQuery is appended verbatim,
 * so it must carry its own leading separator.
 */
package com.dallevio.app.ui.business

import com.dallevio.app.data.remote.ApiResponse
import com.dallevio.app.data.remote.MyShopApiClient

internal suspend fun loadNotifications(client: MyShopApiClient, token: String, shopQuery: String): Result<ApiResponse> =
    client.get(token, "/api/v1/business/notifications$shopQuery")
