package com.dallevio.app

import androidx.compose.runtime.MutableState

import com.dallevio.app.core.model.AuthSession
import com.dallevio.app.data.repository.AuthRepository

/**
 * Waits for the stored session to clear before updating in-memory state.
 */
internal suspend fun clearSessionAndGoHome(
    authRepository: AuthRepository,
    sessionDelegate: MutableState<AuthSession?>,
    screenDelegate: MutableState<Screen>
) {
    authRepository.clearSession()
    sessionDelegate.value = null
    screenDelegate.value = Screen.Home
}
