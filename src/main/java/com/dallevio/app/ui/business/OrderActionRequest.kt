package com.dallevio.app.ui.business

import com.dallevio.app.data.remote.MyShopApiClient
import org.json.JSONObject

// Any method other than PUT is sent as POST.
suspend fun orderActionRequest(method: String, client: MyShopApiClient, token: String, path: String, payload: JSONObject) =
    if (method == "PUT") client.put(token, path, payload) else client.post(token, path, payload)
