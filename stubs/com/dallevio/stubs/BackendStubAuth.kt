// Part of the backend stand-in (BackendStub.kt): login, registration and password reset with OTP,
// profile setup, logout and /api/v1/me.
package com.dallevio.stubs

import org.json.JSONObject

private const val OTP_LIFETIME_MS = 300_000L
private const val OTP_RESEND_COOLDOWN_MS = 60_000L
private val ACCOUNT_TYPES = setOf("customer", "business")
private val otpRandom = java.security.SecureRandom()

internal fun BackendStub.authRoutes() {
    route("POST", "/api/v1/auth/login") { call ->
        val b = call.body
        val account = accounts["${b.optString("account_type")}:${b.optString("mobile")}"]
        if (account == null || !matches(b.optString("password"), account.passwordHash)) {
            fail(401, "invalid_credentials", "The mobile number or password is incorrect.")
        } else {
            ok(sessionPayload(account), "Logged in.")
        }
    }

    route("POST", "/api/v1/auth/{type}/register") { call ->
        val type = call.params[0]
        val mobile = call.body.optString("mobile")
        val password = call.body.optString("password")
        when {
            type !in ACCOUNT_TYPES -> fail(404, "not_found", "Unknown account type.")
            !mobile.matches(Regex("01\\d{9}")) -> fail(422, "validation_failed", "Enter a valid 11 digit mobile number.", "mobile")
            accounts.containsKey("$type:$mobile") -> fail(422, "validation_failed", "This mobile number is already registered.", "mobile")
            password.length < 6 -> fail(422, "validation_failed", "The password must be at least 6 characters.", "password")
            password != call.body.optString("password_confirmation") ->
                fail(422, "validation_failed", "The password confirmation does not match.", "password")
            else -> ok(challengePayload(sendOtp("registration", mobile, type, hash(password))), "OTP sent.")
        }
    }

    route("POST", "/api/v1/auth/{type}/register/otp/verify") { call ->
        verifyOtp(call, "registration", call.params[0]) { challenge ->
            val account = BackendStub.Account(newId(), challenge.mobile, challenge.accountType, challenge.passwordHash!!)
            if (accounts.putIfAbsent("${account.accountType}:${account.mobile}", account) != null) {
                fail(422, "validation_failed", "This mobile number is already registered.", "mobile")
            } else {
                ok(sessionPayload(account), "Registration complete.")
            }
        }
    }

    route("POST", "/api/v1/auth/{type}/register/otp/resend") { call -> resendOtp(call, "registration", call.params[0]) }

    route("POST", "/api/v1/auth/password/forgot") { call ->
        val account = accounts["${call.body.optString("account_type")}:${call.body.optString("mobile")}"]
        if (account == null) {
            fail(404, "account_not_found", "No account was found for this mobile number.", "mobile")
        } else {
            ok(challengePayload(sendOtp("password_reset", account.mobile, account.accountType, null)), "OTP sent.")
        }
    }

    route("POST", "/api/v1/auth/password/forgot/otp/verify") { call ->
        verifyOtp(call, "password_reset", null) { challenge ->
            val resetToken = newToken()
            resetTokens[resetToken] = accounts.getValue("${challenge.accountType}:${challenge.mobile}")
            ok(JSONObject().put("reset_token", resetToken), "OTP verified.")
        }
    }

    route("POST", "/api/v1/auth/password/forgot/otp/resend") { call -> resendOtp(call, "password_reset", null) }

    route("POST", "/api/v1/auth/password/reset") { call ->
        val password = call.body.optString("password")
        val account = resetTokens[call.body.optString("reset_token")]
        when {
            account == null -> fail(422, "invalid_reset_token", "The reset link is invalid or has expired.")
            password.length < 6 -> fail(422, "validation_failed", "The password must be at least 6 characters.", "password")
            password != call.body.optString("password_confirmation") ->
                fail(422, "validation_failed", "The password confirmation does not match.", "password")
            else -> {
                resetTokens.remove(call.body.optString("reset_token"))
                account.passwordHash = hash(password)
                tokens.values.removeIf { it === account }
                ok(message = "Password reset.")
            }
        }
    }

    route("POST", "/api/v1/profile/setup", auth = true) { call ->
        val account = call.account!!
        val name = call.body.optString("name").trim()
        if (name.isEmpty()) {
            fail(422, "validation_failed", "The name field is required.", "name")
        } else {
            account.name = name
            account.address = call.body.optString("address").trim()
            ok(JSONObject().put("name", account.name).put("address", account.address), "Profile saved.")
        }
    }

    route("POST", "/api/v1/auth/logout", auth = true) { call ->
        tokens.entries.removeIf { it.key == call.headers["authorization"]?.removePrefix("Bearer ")?.trim() }
        ok(message = "Logged out.")
    }

    route("GET", "/api/v1/me", auth = true) { call -> ok(JSONObject().put("user", userJson(call.account!!))) }
}

fun BackendStub.userJson(account: BackendStub.Account): JSONObject = JSONObject()
    .put("user_id", account.userId)
    .put("mobile", account.mobile)
    .put("account_type", account.accountType)
    .put("name", account.name)
    .put("address", account.address)
    .put("offline_scope_id", account.id)

private fun BackendStub.sessionPayload(account: BackendStub.Account): JSONObject {
    val token = newToken()
    tokens[token] = account
    return JSONObject()
        .put("token", token)
        .put("token_type", "Bearer")
        .put("profile_setup_required", account.name.isBlank())
        .put("shop_setup_required", account.accountType == "business" && shops.values.none { it.owner === account })
        .put("user", userJson(account))
}

private fun BackendStub.sendOtp(purpose: String, mobile: String, accountType: String, passwordHash: String?): BackendStub.Challenge {
    val challenge = BackendStub.Challenge(newToken(), purpose, mobile, accountType, passwordHash, "", 0, 0)
    challenges[challenge.token] = challenge
    return renewOtp(challenge)
}

private fun BackendStub.renewOtp(challenge: BackendStub.Challenge): BackendStub.Challenge {
    challenge.code = (100000 + otpRandom.nextInt(900000)).toString()
    challenge.expiresAt = now() + OTP_LIFETIME_MS
    challenge.resendAt = now() + OTP_RESEND_COOLDOWN_MS
    outbox += "${challenge.mobile} ${challenge.purpose} ${challenge.code}"
    println("[backend-stub] OTP for ${challenge.mobile} (${challenge.purpose}): ${challenge.code}")
    return challenge
}

private fun BackendStub.challengePayload(challenge: BackendStub.Challenge): JSONObject = JSONObject()
    .put("verification_token", challenge.token)
    .put("mobile", challenge.mobile)
    .put("account_type", challenge.accountType)
    .put("expires_in_seconds", ((challenge.expiresAt - now()) / 1000).coerceAtLeast(0))

private fun BackendStub.findChallenge(call: BackendStub.Call, purpose: String, accountType: String?): BackendStub.Challenge? =
    challenges[call.body.optString("verification_token")]
        ?.takeIf { it.purpose == purpose && (accountType == null || it.accountType == accountType) }

private fun BackendStub.verifyOtp(
    call: BackendStub.Call,
    purpose: String,
    accountType: String?,
    onVerified: (BackendStub.Challenge) -> BackendStub.Reply,
): BackendStub.Reply {
    val challenge = findChallenge(call, purpose, accountType)
    return when {
        challenge == null -> fail(422, "invalid_verification_token", "The verification session is invalid. Please start again.")
        now() > challenge.expiresAt -> fail(422, "otp_expired", "The OTP has expired. Please request a new one.", "otp")
        call.body.optString("otp") != challenge.code -> fail(422, "invalid_otp", "The OTP is incorrect.", "otp")
        else -> {
            challenges.remove(challenge.token)
            onVerified(challenge)
        }
    }
}

private fun BackendStub.resendOtp(call: BackendStub.Call, purpose: String, accountType: String?): BackendStub.Reply {
    val challenge = findChallenge(call, purpose, accountType)
    return when {
        challenge == null -> fail(422, "invalid_verification_token", "The verification session is invalid. Please start again.")
        now() < challenge.resendAt ->
            fail(429, "otp_resend_too_soon", "Please wait ${(challenge.resendAt - now() + 999) / 1000} seconds before requesting a new OTP.")
        else -> ok(challengePayload(renewOtp(challenge)), "OTP sent.")
    }
}
