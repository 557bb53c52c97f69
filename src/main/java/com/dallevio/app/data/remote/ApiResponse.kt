/*
 * Holds an HTTP status and raw body; on non-JSON text, json gives null and prettyBody returns the
 * body unchanged.
 */
package com.dallevio.app.data.remote

import org.json.JSONObject

data class ApiResponse(
    val statusCode: Int,
    val body: String
) {
    fun json(): JSONObject? = runCatching { JSONObject(body) }.getOrNull()

    fun prettyBody(): String = runCatching { JSONObject(body).toString(2) }.getOrDefault(body)
}
