/*
 * Marks a notification read by posting an empty JSON body to its per-id read endpoint.
 */
package com.dallevio.app.ui.business

import com.dallevio.app.data.remote.ApiResponse
import com.dallevio.app.data.remote.MyShopApiClient
import org.json.JSONObject

/**
 * optInt turns a missing or non-numeric id into 0 in the path.
 */
internal suspend fun markNotificationRead(client: MyShopApiClient, token: String, item: JSONObject, shopQuery: String): Result<ApiResponse> =
    client.post(token, "/api/v1/business/notifications/${item.optInt("id")}/read$shopQuery", JSONObject())
