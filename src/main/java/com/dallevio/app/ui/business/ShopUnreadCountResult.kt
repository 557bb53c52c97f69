/*
 * Requests the unread notification count for one shop; the shop ID is URL-encoded as UTF-8 because
 * it is placed in a query parameter.
 */
package com.dallevio.app.ui.business

import com.dallevio.app.data.remote.ApiResponse
import com.dallevio.app.data.remote.MyShopApiClient
import java.net.URLEncoder

internal suspend fun unreadCountResult(
    client: MyShopApiClient,
    token: String,
    shopId: String,
): Result<ApiResponse> =
    client.get(token, "/api/v1/business/notifications/unread-count?shop_id=${URLEncoder.encode(shopId, "UTF-8")}")
