/*
 * Fetches the data behind the create-shop form from the business API.
 */
package com.dallevio.app.ui.business

import com.dallevio.app.data.remote.ApiResponse
import com.dallevio.app.data.remote.MyShopApiClient

/**
 * The client's Result is returned unchanged.
 */
internal suspend fun fetchCreateShopForm(client: MyShopApiClient, token: String): Result<ApiResponse> =
    client.get(token, "/api/v1/business/shops/create")
