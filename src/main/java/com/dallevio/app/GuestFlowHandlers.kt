/*
 * Handles the signed-out side of the app: language choice, registration with an OTP challenge,
 * password reset through an OTP and a reset token, and saving the first profile name. None of
 * these functions own state; the caller passes the Compose MutableState holders each one changes.
 * Registration moves from GuestScreen.Register to RegistrationOtp, and reset moves from
 * ForgotPassword to PasswordResetOtp, then PasswordReset, then Login. Registration and
 * profile-name saving both build a new AuthSession copy, save it through AuthRepository, then
 * publish it to the session state and switch to Screen.Home.
 */
package com.dallevio.app

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dallevio.app.core.model.AuthSession
import com.dallevio.app.core.model.OtpChallenge
import com.dallevio.app.data.local.AccountTypePreference
import com.dallevio.app.data.local.LanguagePreference
import com.dallevio.app.data.offline.BusinessOfflineSyncCoordinator
import com.dallevio.app.data.remote.MyShopApiClient
import com.dallevio.app.data.repository.AuthRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * These private readers return a holder's current value without changing it.
 */
private fun readSession(state: MutableState<AuthSession?>): AuthSession? = state.value

private fun readScreen(state: MutableState<Screen>): Screen = state.value

private fun readGuestScreen(state: MutableState<GuestScreen>): GuestScreen = state.value

private fun readRegistrationOtp(state: MutableState<OtpChallenge?>): OtpChallenge? = state.value

private fun readPasswordResetOtp(state: MutableState<OtpChallenge?>): OtpChallenge? = state.value

private fun readResetToken(state: MutableState<String?>): String? = state.value

private fun readMessage(state: MutableState<String?>): String? = state.value

private fun languageIsBengali(state: MutableState<Boolean>): Boolean = state.value
private fun setLanguageIsBengali(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Sets the in-memory flag first, then saves the same Boolean through LanguagePreference, so both
 * hold that value after a normal return.
 */
fun updateLanguage(context: Context, state: MutableState<Boolean>, value: Boolean) {
    setLanguageIsBengali(state, value)
    LanguagePreference.save(context, value)
}

/**
 * Clears the message through setMessage(null) before switching, so a message from an earlier step
 * is not shown on the register screen; openForgotPassword does the same.
 */
fun openRegisterScreen(messageState: MutableState<String?>, guestScreenState: MutableState<GuestScreen>) {
    setMessage(messageState, null)
    setGuestScreen(guestScreenState, GuestScreen.Register)
}

/**
 * Unlike openRegisterScreen, this leaves the message state as it is.
 */
fun openLogin(guestScreenState: MutableState<GuestScreen>) {
    setGuestScreen(guestScreenState, GuestScreen.Login)
}

fun openForgotPassword(messageState: MutableState<String?>, guestScreenState: MutableState<GuestScreen>) {
    setMessage(messageState, null)
    setGuestScreen(guestScreenState, GuestScreen.ForgotPassword)
}

/**
 * The challenge is stored before the screen changes, so it is already set when the guest screen
 * becomes RegistrationOtp.
 */
fun onRegistrationOtpSent(
    registrationOtpState: MutableState<OtpChallenge?>,
    guestScreenState: MutableState<GuestScreen>,
    value: OtpChallenge
) {
    setRegistrationOtp(registrationOtpState, value)
    setGuestScreen(guestScreenState, GuestScreen.RegistrationOtp)
}

/**
 * Drops the pending challenge; a new one comes only through onRegistrationOtpSent.
 */
fun backToRegister(registrationOtpState: MutableState<OtpChallenge?>, guestScreenState: MutableState<GuestScreen>) {
    setRegistrationOtp(registrationOtpState, null)
    setGuestScreen(guestScreenState, GuestScreen.Register)
}

fun saveAccountType(context: Context, value: String) {
    AccountTypePreference.save(context, value)
}

/**
 * Clears the registration challenge, saves the user's account type, then builds the next session.
 * For example, profileSetupRequired false with accountType "business" gives true, while any other
 * type keeps false; offlineMode is always forced to false.
 */
fun onRegistrationVerified(
    context: Context,
    repository: AuthRepository,
    registrationOtpState: MutableState<OtpChallenge?>,
    sessionState: MutableState<AuthSession?>,
    screenState: MutableState<Screen>,
    value: AuthSession
) {
    setRegistrationOtp(registrationOtpState, null)
    AccountTypePreference.save(context, value.user.accountType)
    // Business accounts always go through profile setup after registering.
    val nextSession = value.copy(
        profileSetupRequired = value.profileSetupRequired || value.user.accountType == "business",
        offlineMode = false
    )
    // The session is saved to the repository before it is published to sessionState and the screen
    // moves to Home.
    repository.saveSession(nextSession)
    setSession(sessionState, nextSession)
    setScreen(screenState, Screen.Home)
}

fun onPasswordResetOtpSent(
    passwordResetOtpState: MutableState<OtpChallenge?>,
    guestScreenState: MutableState<GuestScreen>,
    value: OtpChallenge
) {
    // Works the same way as onRegistrationOtpSent: the challenge is set before the screen changes
    // to PasswordResetOtp.
    setPasswordResetOtp(passwordResetOtpState, value)
    setGuestScreen(guestScreenState, GuestScreen.PasswordResetOtp)
}

fun cancelPasswordReset(
    passwordResetOtpState: MutableState<OtpChallenge?>,
    guestScreenState: MutableState<GuestScreen>
) {
    // Drops the reset challenge and returns to ForgotPassword, so the user starts that step again.
    setPasswordResetOtp(passwordResetOtpState, null)
    setGuestScreen(guestScreenState, GuestScreen.ForgotPassword)
}

/**
 * Saves the account type the same way saveAccountType does.
 */
fun saveAccountTypeForReset(context: Context, value: String) {
    AccountTypePreference.save(context, value)
}

fun onResetTokenReceived(
    resetTokenState: MutableState<String?>,
    passwordResetOtpState: MutableState<OtpChallenge?>,
    guestScreenState: MutableState<GuestScreen>,
    value: String
) {
    // Stores the token and clears the reset challenge, so after this step only the token remains
    // set.
    setResetToken(resetTokenState, value)
    setPasswordResetOtp(passwordResetOtpState, null)
    setGuestScreen(guestScreenState, GuestScreen.PasswordReset)
}

/**
 * Clears the reset token, picks the message text from the language flag, and switches to Login;
 * the message is not cleared here, so it stays set when the login screen opens.
 */
fun onPasswordResetDone(
    resetTokenState: MutableState<String?>,
    languageIsBengaliState: MutableState<Boolean>,
    messageState: MutableState<String?>,
    guestScreenState: MutableState<GuestScreen>
) {
    setResetToken(resetTokenState, null)
    // Shows a confirmation on the login screen in the selected language.
    setMessage(
        messageState,
        if (languageIsBengali(languageIsBengaliState))
            "\u00c3\u00a0\u00c2\u00a6\u00c2\u00aa\u00c3\u00a0\u00c2\u00a6\u00c2\u00be\u00c3\u00a0\u00c2\u00a6\u00c2\u00b8\u00c3\u00a0\u00c2\u00a6\u00e2\u20ac\u0153\u00c3\u00a0\u00c2\u00a7\u00c5\u00b8\u00c3\u00a0\u00c2\u00a6\u00c2\u00be\u00c3\u00a0\u00c2\u00a6\u00c2\u00b0\u00c3\u00a0\u00c2\u00a7\u00c2\u008d\u00c3\u00a0\u00c2\u00a6\u00c2\u00a1 \u00c3\u00a0\u00c2\u00a6\u00c2\u00b8\u00c3\u00a0\u00c2\u00a6\u00c2\u00ab\u00c3\u00a0\u00c2\u00a6\u00c2\u00b2\u00c3\u00a0\u00c2\u00a6\u00c2\u00ad\u00c3\u00a0\u00c2\u00a6\u00c2\u00be\u00c3\u00a0\u00c2\u00a6\u00c2\u00ac\u00c3\u00a0\u00c2\u00a7\u00e2\u20ac\u00a1 \u00c3\u00a0\u00c2\u00a6\u00c2\u00aa\u00c3\u00a0\u00c2\u00a6\u00c2\u00b0\u00c3\u00a0\u00c2\u00a6\u00c2\u00bf\u00c3\u00a0\u00c2\u00a6\u00c2\u00ac\u00c3\u00a0\u00c2\u00a6\u00c2\u00b0\u00c3\u00a0\u00c2\u00a7\u00c2\u008d\u00c3\u00a0\u00c2\u00a6\u00c2\u00a4\u00c3\u00a0\u00c2\u00a6\u00c2\u00a8 \u00c3\u00a0\u00c2\u00a6\u00c2\u00b9\u00c3\u00a0\u00c2\u00a7\u00c5\u00b8\u00c3\u00a0\u00c2\u00a7\u00e2\u20ac\u00a1\u00c3\u00a0\u00c2\u00a6\u00e2\u20ac\u00ba\u00c3\u00a0\u00c2\u00a7\u00e2\u20ac\u00a1\u00c3\u00a0\u00c2\u00a5\u00c2\u00a4 \u00c3\u00a0\u00c2\u00a6\u00e2\u20ac\u00a0\u00c3\u00a0\u00c2\u00a6\u00c2\u00ac\u00c3\u00a0\u00c2\u00a6\u00c2\u00be\u00c3\u00a0\u00c2\u00a6\u00c2\u00b0 \u00c3\u00a0\u00c2\u00a6\u00c2\u00b2\u00c3\u00a0\u00c2\u00a6\u00e2\u20ac\u201d\u00c3\u00a0\u00c2\u00a6\u00e2\u20ac\u00a1\u00c3\u00a0\u00c2\u00a6\u00c2\u00a8 \u00c3\u00a0\u00c2\u00a6\u00e2\u20ac\u00a2\u00c3\u00a0\u00c2\u00a6\u00c2\u00b0\u00c3\u00a0\u00c2\u00a7\u00c2\u0081\u00c3\u00a0\u00c2\u00a6\u00c2\u00a8\u00c3\u00a0\u00c2\u00a5\u00c2\u00a4"
        else
            "Password reset successfully. Please sign in."
    )
    setGuestScreen(guestScreenState, GuestScreen.Login)
}

fun onSessionReceived(value: AuthSession) {}
fun ignoreText(value: String) {}
/**
 * Same token clearing and switch to Login as onPasswordResetDone, but it sets no message.
 */
fun clearResetTokenAndLogin(resetTokenState: MutableState<String?>, guestScreenState: MutableState<GuestScreen>) {
    setResetToken(resetTokenState, null)
    setGuestScreen(guestScreenState, GuestScreen.Login)
}

/**
 * Changes only the guest screen; any stored challenge or token keeps its value.
 */
fun backToLogin(guestScreenState: MutableState<GuestScreen>) {
    setGuestScreen(guestScreenState, GuestScreen.Login)
}

/**
 * Works from the session passed in rather than reading sessionState. For example, a session with
 * profileSetupRequired true and name "" becomes profileSetupRequired false with the given name and
 * offlineMode false. It is then saved, published and sent to Home, in the same order as
 * onRegistrationVerified.
 */
fun onProfileNameSaved(
    session: AuthSession,
    repository: AuthRepository,
    sessionState: MutableState<AuthSession?>,
    screenState: MutableState<Screen>,
    value: String
) {
    val nextSession = session.copy(
        profileSetupRequired = false,
        user = session.user.copy(name = value),
        offlineMode = false
    )
    repository.saveSession(nextSession)
    setSession(sessionState, nextSession)
    setScreen(screenState, Screen.Home)
}
