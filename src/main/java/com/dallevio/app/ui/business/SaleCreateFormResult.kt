/*
 * Loads the sale creation form for a shop; the walk-in flag is interpolated into the query as the
 * literal text true or false.
 */
package com.dallevio.app.ui.business

import com.dallevio.app.data.remote.ApiResponse
import com.dallevio.app.data.remote.MyShopApiClient

internal suspend fun saleCreateFormResult(
    client: MyShopApiClient,
    token: String?,
    shopId: String,
    initialWalkIn: Boolean,
): Result<ApiResponse> =
    client.get(token, "/api/v1/business/shops/$shopId/sales/create?walk_in=$initialWalkIn")
