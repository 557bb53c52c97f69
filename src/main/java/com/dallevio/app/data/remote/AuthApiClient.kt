/*
 * Sends a mobile number, account type and password as a JSON POST to the login endpoint and turns
 * the JSON reply into an AuthSession. The blocking HttpURLConnection work runs on Dispatchers.IO.
 * runCatching turns every thrown error, whether network, parse or AuthApiException, into a failed
 * Result instead of letting it escape. A reply counts as success only when the status is 2xx and
 * its success flag is true; otherwise its code and message become an AuthApiException.
 */
package com.dallevio.app.data.remote

import com.dallevio.app.core.model.AuthSession
import com.dallevio.app.core.model.AuthUser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class AuthApiClient(
    private val baseUrl: String
) {
    suspend fun login(
        mobile: String,
        accountType: String,
        password: String
    ): Result<AuthSession> = withContext(Dispatchers.IO) {
        runCatching {
            val connection = (URL("$baseUrl/api/v1/auth/login").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                doOutput = true
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Content-Type", "application/json")
            }
            try {
                val payload = JSONObject()
                    .put("mobile", mobile)
                    .put("account_type", accountType)
                    .put("password", password)
                    .toString()
                connection.outputStream.use { it.write(payload.toByteArray()) }

                val statusCode = connection.responseCode
                // Error statuses expose their body only through errorStream, which can be null;
                // orEmpty then yields an empty string, so JSONObject below throws and the Result
                // fails with a JSONException.
                val rawBody = if (statusCode in 200..299) {
                    connection.inputStream
                } else {
                    connection.errorStream
                }?.use { stream ->
                    stream.bufferedReader().readText()
                }.orEmpty()

                val json = JSONObject(rawBody)
                // A 2xx reply whose success flag is false or missing is still rejected.
                if (statusCode !in 200..299 || !json.optBoolean("success", false)) {
                    throw AuthApiException(
                        statusCode = statusCode,
                        errorCode = json.optString("code", "authentication_failed"),
                        message = json.optString("message", "Authentication failed.")
                    )
                }

                val data = json.getJSONObject("data")
                val user = data.getJSONObject("user")
                AuthSession(
                    token = data.getString("token"),
                    tokenType = data.optString("token_type", "Bearer"),
                    profileSetupRequired = data.optBoolean("profile_setup_required", false),
                    shopSetupRequired = data.optBoolean("shop_setup_required", false),
                    user = AuthUser(
                        userId = user.getString("user_id"),
                        mobile = user.getString("mobile"),
                        accountType = user.getString("account_type"),
                        name = user.optString("name").takeIf { value -> value.isNotBlank() }
                    )
                )
            } finally {
                // Runs after success and after every exception alike.
                connection.disconnect()
            }
        }
    }

    /**
     * Reaches callers only as the failure inside the Result from login, keeping the HTTP status
     * and the server's error code.
     */
    class AuthApiException(
        val statusCode: Int,
        val errorCode: String,
        override val message: String
    ) : Exception(message)

    private companion object {
        const val CONNECT_TIMEOUT_MS = 15_000
        const val READ_TIMEOUT_MS = 15_000
    }
}
