package com.dallevio.app.core.model

/** An OTP sent by the server, answered with its verification token. */
data class OtpChallenge(
    val verificationToken: String,
    val mobile: String,
    val accountType: String,
    val expiresInSeconds: Int,
    val purpose: String,
)
