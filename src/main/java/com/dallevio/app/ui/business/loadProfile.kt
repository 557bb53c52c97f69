/*
 * Fetches the current account profile from /api/v1/me, passing the client's Result straight back.
 */
package com.dallevio.app.ui.business

import com.dallevio.app.data.remote.ApiResponse
import com.dallevio.app.data.remote.MyShopApiClient

private suspend fun loadProfile(client: MyShopApiClient, token: String): Result<ApiResponse> = client.get(token, "/api/v1/me")
