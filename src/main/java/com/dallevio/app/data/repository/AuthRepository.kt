/*
 * Wraps the login API with local persistence: a successful login can be written to
 * SecureSessionStore, and later reads, checks and logout use that same store.
 */
package com.dallevio.app.data.repository

import com.dallevio.app.core.model.AuthSession
import com.dallevio.app.data.local.SecureSessionStore
import com.dallevio.app.data.remote.AuthApiClient

class AuthRepository(
    private val apiClient: AuthApiClient,
    private val sessionStore: SecureSessionStore
) {

    suspend fun login(
        mobile: String,
        accountType: String,
        password: String,
        rememberMe: Boolean = true
    ): Result<AuthSession> {
        // onSuccess runs only on success and returns the Result unchanged, so a failed login
        // leaves the store as it was. With rememberMe false, nothing is saved.
        return apiClient.login(mobile, accountType, password).onSuccess { session ->
            if (rememberMe) {
                saveSession(session)
            }
        }
    }

    fun saveSession(session: AuthSession) {
        // Token and metadata go through two separate store calls.
        sessionStore.saveToken(session.token)
        sessionStore.saveMetadata(
            session.user.userId,
            session.user.mobile,
            session.user.accountType,
            session.user.name,
            session.tokenType,
            session.profileSetupRequired,
            session.shopSetupRequired
        )
    }

    fun restoreSession(): AuthSession? = sessionStore.readSession()

    fun getStoredToken(): String? = sessionStore.readToken()

    fun isSessionAvailable(): Boolean = sessionStore.readSession() != null

    fun clearSession() {
        sessionStore.clear()
    }
}
