/*
 * Account fields carried in AuthSession.user; name stays null until set.
 */
package com.dallevio.app.core.model

data class AuthUser(
    val userId: String,
    val mobile: String,
    val accountType: String,
    val name: String? = null,
)
