/*
 * Builds the profile update payload from the current name and address and sends it as a PUT to the
 * business profile endpoint.
 */
package com.dallevio.app.ui.business

import androidx.compose.runtime.MutableState

import com.dallevio.app.data.remote.ApiResponse
import com.dallevio.app.data.remote.MyShopApiClient

import org.json.JSONObject

internal suspend fun saveProfileResult(
    client: MyShopApiClient,
    token: String,
    name: MutableState<String>,
    address: MutableState<String>,
): Result<ApiResponse> {
    // Both values are trimmed, so "  Shop " is sent as "Shop".
    val payload = JSONObject()
        .put("name", name.value.trim())
        .put("address", address.value.trim())
    return client.put(token, "/api/v1/business/profile", payload)
}
