/*
 * Wraps the auth backend's JSON-over-HTTP endpoints for OTP registration, OTP password reset and
 * profile setup. Each public suspend method builds a JSON body, moves to Dispatchers.IO and calls
 * the private post, which returns a Result holding either the parsed response or the thrown error,
 * such as an AuthFlowException. The method then maps the response's "data" object into a model.
 * Registration runs start, then verify or resend with the returned verification token. Password
 * reset runs start, then verify (which yields a reset token), then resetPassword with that token.
 */
package com.dallevio.app.data.remote

import com.dallevio.app.core.model.AuthSession
import com.dallevio.app.core.model.AuthUser
import com.dallevio.app.core.model.OtpChallenge
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * baseUrl may end with slashes, since post trims them before appending each path that begins with
 * "/".
 */
class AuthFlowApiClient(
    private val baseUrl: String
) {

    /**
     * accountType is sent only as a path segment, not in the body, and is also the fallback
     * account type of the returned challenge.
     */
    suspend fun startRegistration(
        mobile: String,
        accountType: String,
        password: String,
        confirmPassword: String
    ): Result<OtpChallenge> = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("mobile", mobile)
            .put("password", password)
            .put("password_confirmation", confirmPassword)

        post(
            path = "/api/v1/auth/$accountType/register",
            body = body
        ).map { json ->
            json.toOtpChallenge(accountType = accountType, purpose = "registration")
        }
    }

    /**
     * The transform passed to Result.map is not caught, so a success response lacking the fields
     * toAuthSession requires throws from this call instead of returning a failed Result.
     */
    suspend fun verifyRegistrationOtp(
        accountType: String,
        verificationToken: String,
        otp: String
    ): Result<AuthSession> = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("verification_token", verificationToken)
            .put("otp", otp)

        post(
            path = "/api/v1/auth/$accountType/register/otp/verify",
            body = body
        ).map { json ->
            json.toAuthSession()
        }
    }

    suspend fun resendRegistrationOtp(
        accountType: String,
        verificationToken: String
    ): Result<OtpChallenge> = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("verification_token", verificationToken)

        post(
            path = "/api/v1/auth/$accountType/register/otp/resend",
            body = body
        ).map { json ->
            json.toOtpChallenge(accountType = accountType, purpose = "registration")
        }
    }

    /**
     * Unlike registration, the account type travels in the body and the path is shared by all
     * account types.
     */
    suspend fun startPasswordReset(
        mobile: String,
        accountType: String
    ): Result<OtpChallenge> = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("mobile", mobile)
            .put("account_type", accountType)

        post(
            path = "/api/v1/auth/password/forgot",
            body = body
        ).map { json ->
            json.toOtpChallenge(accountType = accountType, purpose = "password_reset")
        }
    }

    /**
     * On success the result is the reset_token string, which resetPassword expects as its
     * resetToken.
     */
    suspend fun verifyPasswordResetOtp(
        verificationToken: String,
        otp: String,
        accountType: String
    ): Result<String> = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("verification_token", verificationToken)
            .put("otp", otp)

        post(
            path = "/api/v1/auth/password/forgot/otp/verify",
            body = body
        ).map { json ->
            json.getJSONObject("data").getString("reset_token")
        }
    }

    suspend fun resendPasswordResetOtp(
        verificationToken: String,
        accountType: String
    ): Result<OtpChallenge> = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("verification_token", verificationToken)

        post(
            path = "/api/v1/auth/password/forgot/otp/resend",
            body = body
        ).map { json ->
            json.toOtpChallenge(accountType = accountType, purpose = "password_reset")
        }
    }

    /**
     * A success Result carries nothing; any rejection surfaces through post as a failure.
     */
    suspend fun resetPassword(
        resetToken: String,
        password: String,
        confirmPassword: String
    ): Result<Unit> = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("reset_token", resetToken)
            .put("password", password)
            .put("password_confirmation", confirmPassword)

        post(
            path = "/api/v1/auth/password/reset",
            body = body
        ).map {
            Unit
        }
    }

    /**
     * The session token is sent as a bearer token, and the result is the saved name from the
     * response, or null when it is absent or blank.
     */
    suspend fun completeProfileSetup(
        token: String,
        name: String,
        address: String
    ): Result<String?> = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("name", name)
            .put("address", address)

        post(
            path = "/api/v1/profile/setup",
            body = body,
            bearerToken = token
        ).map { json ->
            json.optJSONObject("data")?.optString("name")?.takeIf { it.isNotBlank() }
        }
    }

    /**
     * The call blocks on network I/O, which is why every caller wraps it in
     * withContext(Dispatchers.IO). Errors from the URL, connection, stream or JSON parsing end up
     * in the failed Result through runCatching.
     */
    private fun post(
        path: String,
        body: JSONObject,
        bearerToken: String? = null
    ): Result<JSONObject> {
        return runCatching {
            val url = URL(baseUrl.trimEnd('/') + path)
            val connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                doOutput = true
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Content-Type", "application/json")
                // A blank token adds no header rather than sending a bare "Bearer ".
                bearerToken?.takeIf { it.isNotBlank() }?.let {
                    setRequestProperty("Authorization", "Bearer $it")
                }
            }

            try {
                // The body must be written and closed before responseCode is read, because reading
                // the status sends the request.
                connection.outputStream.use { output ->
                    output.write(body.toString().toByteArray(Charsets.UTF_8))
                }

                val statusCode = connection.responseCode
                // A missing response stream is treated as an empty JSON object
                val rawBody = (if (statusCode in 200..299) {
                    connection.inputStream
                } else {
                    // HttpURLConnection throws from inputStream for error statuses, so their
                    // bodies are read from errorStream.
                    connection.errorStream
                })?.bufferedReader()?.use { it.readText() } ?: "{}"

                // A body that is not a JSON object, such as an HTML error page, throws a
                // JSONException here instead of producing an AuthFlowException.
                val json = JSONObject(rawBody)

                // Success needs both a 2xx status and "success": true. For example, 200 with
                // {"success":false,"code":"x"} fails with statusCode 200 and errorCode "x". A
                // missing code becomes "request_failed".
                if (statusCode !in 200..299 || !json.optBoolean("success", false)) {
                    throw AuthFlowException(
                        statusCode = statusCode,
                        errorCode = json.optString("code", "request_failed"),
                        message = json.extractErrorMessage()
                    )
                }

                json
            } finally {
                // Runs on both the return and the throw path.
                connection.disconnect()
            }
        }
    }

    /**
     * Only data.verification_token is required. A missing mobile becomes an empty string, a
     * missing account_type falls back to the caller's value, and a missing expiry falls back to
     * 300 seconds.
     */
    private fun JSONObject.toOtpChallenge(
        accountType: String,
        purpose: String
    ): OtpChallenge {
        val data = getJSONObject("data")

        return OtpChallenge(
            verificationToken = data.getString("verification_token"),
            mobile = data.optString("mobile"),
            accountType = data.optString("account_type", accountType),
            expiresInSeconds = data.optInt("expires_in_seconds", 300),
            purpose = purpose
        )
    }

    /**
     * token, user, user_id, mobile and account_type must be present or a JSONException is thrown.
     * The setup flags default to false and a blank name becomes null.
     */
    private fun JSONObject.toAuthSession(): AuthSession {
        val data = getJSONObject("data")
        val user = data.getJSONObject("user")

        return AuthSession(
            token = data.getString("token"),
            tokenType = data.optString("token_type", "Bearer"),
            profileSetupRequired = data.optBoolean("profile_setup_required", false),
            shopSetupRequired = data.optBoolean("shop_setup_required", false),
            user = AuthUser(
                userId = user.getString("user_id"),
                mobile = user.getString("mobile"),
                accountType = user.getString("account_type"),
                name = user.optString("name").takeIf { it.isNotBlank() }
            )
        )
    }

    /**
     * Prefers a non-blank top-level message. Otherwise it takes the first entry of the first
     * non-empty array under "errors", so {"errors":{"mobile":["taken"]}} gives "taken". Empty
     * arrays and non-array values are skipped.
     */
    private fun JSONObject.extractErrorMessage(): String {
        optString("message").takeIf { it.isNotBlank() }?.let { return it }

        val errors = optJSONObject("errors") ?: return "Request failed."
        val keys = errors.keys()

        while (keys.hasNext()) {
            val key = keys.next()
            val entry = errors.optJSONArray(key)
            if (entry != null && entry.length() > 0) {
                return entry.optString(0, "Request failed.")
            }
        }

        return "Request failed."
    }

    /**
     * Carries the HTTP status, the server's error code and the human-readable message for callers
     * to branch on.
     */
    class AuthFlowException(
        val statusCode: Int,
        val errorCode: String,
        override val message: String
    ) : Exception(message)

    /**
     * Both connect and read give up after 15 seconds each.
     */
    private companion object {
        const val CONNECT_TIMEOUT_MS = 15_000
        const val READ_TIMEOUT_MS = 15_000
    }
}
