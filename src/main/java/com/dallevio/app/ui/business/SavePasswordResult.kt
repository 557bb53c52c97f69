/*
 * Sends a password-change JSON payload as a PUT to the business password endpoint with the given
 * token, returning the client's Result.
 */
package com.dallevio.app.ui.business

import com.dallevio.app.data.remote.ApiResponse
import com.dallevio.app.data.remote.MyShopApiClient

import org.json.JSONObject

internal suspend fun savePasswordResult(
    client: MyShopApiClient,
    token: String,
    payload: JSONObject,
): Result<ApiResponse> = client.put(token, "/api/v1/business/password", payload)
