package com.dallevio.app.core.model

/** A signed-in account: the bearer token and the flags the server sent with it. */
data class AuthSession(
    val token: String,
    val tokenType: String = "Bearer",
    val profileSetupRequired: Boolean = false,
    val user: AuthUser,
    val shopSetupRequired: Boolean = false,
)
