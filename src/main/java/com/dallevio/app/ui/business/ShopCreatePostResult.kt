/*
 * Creates a shop by posting the given JSON payload to the shops collection, returning whatever
 * Result the client produces.
 */
package com.dallevio.app.ui.business

import com.dallevio.app.data.remote.ApiResponse
import com.dallevio.app.data.remote.MyShopApiClient
import org.json.JSONObject

internal suspend fun shopCreatePostResult(
    client: MyShopApiClient,
    token: String?,
    payload: JSONObject,
): Result<ApiResponse> =
    client.post(token, "/api/v1/business/shops", payload)
