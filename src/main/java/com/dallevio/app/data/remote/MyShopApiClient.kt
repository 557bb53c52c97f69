/*
 * Sends JSON requests carrying a bearer token to a fixed base URL, and returns the status code and
 * body text wrapped in a Result. Every public verb funnels into one private request routine. That
 * routine sets the headers, writes an optional body, reads the success or error stream and then
 * disconnects. Any thrown exception becomes a failed Result. Paths under the business API also get
 * warning-level diagnostic logs at request start, at response and on failure.
 */
package com.dallevio.app.data.remote

import android.util.Log
import com.dallevio.app.data.local.LanguagePreference
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class MyShopApiClient(
    private val baseUrl: String,
) {
    fun get(token: String, path: String): Result<ApiResponse> = request("GET", token, path)

    fun post(
        token: String,
        path: String,
        body: JSONObject,
        headers: Map<String, String> = emptyMap(),
    ): Result<ApiResponse> = request("POST", token, path, body, headers)

    fun put(token: String, path: String, body: JSONObject): Result<ApiResponse> = request("PUT", token, path, body)

    fun delete(token: String, path: String): Result<ApiResponse> = request("DELETE", token, path)

    fun getRaw(token: String, path: String): Result<ApiResponse> = get(token, path)

    private fun request(
        method: String,
        token: String,
        path: String,
        body: JSONObject? = null,
        headers: Map<String, String> = emptyMap(),
    ): Result<ApiResponse> = runCatching {
        val url = URL(baseUrl.trimEnd('/') + path)
        val diagnosticEndpoint = diagnosticEndpointType(method, path)
        if (diagnosticEndpoint != null) {
            Log.w("MYSHOP_API_DIAG", "stage=request_start endpoint=$diagnosticEndpoint host=${url.host}")
        }
        val connection = url.openConnection() as HttpURLConnection

        try {
            connection.apply {
                requestMethod = method
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                setRequestProperty("Accept", "application/json")
                // The shared language preference is read on every call, so a change applies from
                // the next request on.
                setRequestProperty(
                    "X-MyShop-Locale",
                    if (LanguagePreference.isBangla) "bn" else "en",
                )
                setRequestProperty("Authorization", "Bearer $token")
                // Caller headers are set after the defaults, so a caller-supplied key such as
                // Authorization replaces the default value.
                headers.forEach { (key, value) ->
                    setRequestProperty(key, value)
                }
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    // The body is written and its stream closed before responseCode is read.
                    outputStream.use { stream ->
                        stream.write(body.toString().toByteArray(Charsets.UTF_8))
                    }
                }
            }

            val statusCode = connection.responseCode
            if (diagnosticEndpoint != null) {
                Log.w("MYSHOP_API_DIAG", "stage=http_response endpoint=$diagnosticEndpoint status=$statusCode")
            }
            // Non-2xx statuses still produce a successful Result carrying the error body; only
            // exceptions yield failures, and a null stream gives an empty body.
            val responseBody = if (statusCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            }?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            ApiResponse(statusCode, responseBody)
        } finally {
            // Runs on both the normal and the exception path, so the connection is released either
            // way.
            connection.disconnect()
        }
    }.onFailure { failure ->
        val diagnosticEndpoint = diagnosticEndpointType(method, path)
        if (diagnosticEndpoint != null) {
            // Walks the failure and its causes, capping at eight, and falls back to the full class
            // name when the simple name is blank, giving e.g.
            // "IOException->SocketTimeoutException".
            val chain = generateSequence(failure) { it.cause }
                .take(8)
                .map { it::class.java.simpleName.ifBlank { it::class.java.name } }
                .joinToString("->")
            Log.w(
                "MYSHOP_API_DIAG",
                "stage=request_failure endpoint=$diagnosticEndpoint exceptionChain=$chain",
            )
        }
    }

    // Classifies business endpoints for diagnostic logging; other paths yield null.
    private fun diagnosticEndpointType(method: String, path: String): String? {
        if (!path.startsWith("/api/v1/business/")) return null
        return when {
            // Checks run in order, so a POST to a path containing both "/offline-snapshot" and
            // "/sales" logs as "snapshot".
            path == "/api/v1/business/dashboard" -> "dashboard"
            path.contains("/offline-snapshot") -> "snapshot"
            method.equals("POST", ignoreCase = true) && path.contains("/sales") -> "sale_post"
            method.equals("POST", ignoreCase = true) && path.contains("/payments") -> "payment_post"
            path.startsWith("/api/v1/business/shops") -> "shops"
            else -> "business_other"
        }
    }

    companion object {
        private const val CONNECT_TIMEOUT_MS = 15_000
        private const val READ_TIMEOUT_MS = 15_000
    }
}
