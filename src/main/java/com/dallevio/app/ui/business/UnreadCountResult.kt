/*
 * Fetches the business unread notification count by GET, returning the client's Result without
 * parsing it.
 */
package com.dallevio.app.ui.business

import com.dallevio.app.data.remote.ApiResponse
import com.dallevio.app.data.remote.MyShopApiClient

suspend fun unreadCountResult(client: MyShopApiClient, token: String): Result<ApiResponse> =
    client.get(token, "/api/v1/business/notifications/unread-count")
