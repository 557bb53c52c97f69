/*
 * Fetches a report from the caller-supplied path, which goes to the client unchanged, with no
 * prefix added.
 */
package com.dallevio.app.ui.business

import com.dallevio.app.data.remote.ApiResponse
import com.dallevio.app.data.remote.MyShopApiClient

internal suspend fun loadReport(client: MyShopApiClient, token: String, reportPath: String): Result<ApiResponse> =
    client.get(token, reportPath)
