/*
 * Chooses what the app shows from state held in composition. With no session, a guest flow moves
 * between login, registration, OTP, forgot-password and reset screens, and keeps the OTP
 * challenges and the reset token in remembered state between steps. Once a session exists, it
 * routes to profile setup, business shop setup, or the business or customer app. Screens report
 * results through callbacks that write the session, screen or guest-screen state, and each write
 * recomposes onto the next branch. Logout stops offline sync and hands the session to a background
 * coroutine.
 */
package com.dallevio.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.dallevio.app.core.model.AuthSession
import com.dallevio.app.core.model.OtpChallenge
import com.dallevio.app.data.local.AccountTypePreference
import com.dallevio.app.data.local.LanguagePreference
import com.dallevio.app.data.offline.BusinessOfflineSyncCoordinator
import com.dallevio.app.data.remote.AuthFlowApiClient
import com.dallevio.app.data.remote.MyShopApiClient
import com.dallevio.app.data.repository.AuthFlowRepository
import com.dallevio.app.data.repository.AuthRepository
import com.dallevio.app.ui.auth.ForgotPasswordScreen
import com.dallevio.app.ui.auth.LoginScreen
import com.dallevio.app.ui.auth.OtpVerificationScreen
import com.dallevio.app.ui.auth.PasswordResetScreen
import com.dallevio.app.ui.auth.ProfileSetupScreen
import com.dallevio.app.ui.auth.RegisterScreen
import com.dallevio.app.ui.business.BusinessProductionApp
import com.dallevio.app.ui.business.BusinessShopSetupScreen
import com.dallevio.app.ui.core.localizedUiPair
import com.dallevio.app.ui.customer.CustomerProductionApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Root composable: shows the guest auth flow until a session exists, then profile setup
// or the business / customer app depending on the account type.
@Composable
fun MyShopApp(authRepository: AuthRepository, baseUrl: String) {
    // Keyed on baseUrl, both clients survive recomposition and are rebuilt only when baseUrl
    // changes.
    val apiClient = remember(baseUrl) { MyShopApiClient(baseUrl) }
    val authFlowRepository = remember(baseUrl) { AuthFlowRepository(AuthFlowApiClient(baseUrl)) }
    // The application context is used for every preference read and write below.
    val context = LocalContext.current.applicationContext
    // The saved language is read once on first composition; after that it changes only through
    // updateLanguage.
    var languageBangla by remember { mutableStateOf(LanguagePreference.load(context)) }
    // restoreSession runs only on first composition. The MutableState object is kept as well as
    // the delegate so onLogout can receive it and write it from outside this composable;
    // screenState below is kept for the same reason.
    val sessionState = remember { mutableStateOf(authRepository.restoreSession()) }
    var session by sessionState
    val screenState = remember { mutableStateOf<Screen>(Screen.Home) }
    var screen by screenState
    // Not tied to the session, so it keeps its last guest step after login.
    var guestScreen by remember { mutableStateOf<GuestScreen>(GuestScreen.Login) }
    // The challenges and the reset token live here, not inside the screens, so they carry across
    // guest-screen switches; each is set to null when its step finishes or backs out.
    var registerOtpChallenge by remember { mutableStateOf<OtpChallenge?>(null) }
    var forgotOtpChallenge by remember { mutableStateOf<OtpChallenge?>(null) }
    var resetToken by remember { mutableStateOf<String?>(null) }
    // Shown on Login; set to null on a successful login and whenever the user leaves for Register
    // or ForgotPassword.
    var loginMessage by remember { mutableStateOf<String?>(null) }

    // The state is set first so the UI recomposes at once, then the choice is persisted.
    fun updateLanguage(bangla: Boolean) {
        languageBangla = bangla
        LanguagePreference.save(context, bangla)
    }

    // A local val lets Kotlin smart-cast the session to non-null in the authenticated branches; a
    // delegated property cannot be smart-cast.
    val authenticated = session
    if (authenticated == null) {
        when (guestScreen) {
            // onLogin returns login's result through map. On success it clears the message, saves
            // the account type and sets session and screen, and the mapped value becomes the text
            // "Login successful."; the LoginScreen receives that result.
            GuestScreen.Login -> LoginScreen(
                onLogin = { mobile, password, accountType, rememberMe ->
                    authRepository.login(mobile, accountType, password, rememberMe).map { loggedInSession ->
                        loginMessage = null
                        // Saving the account type makes it the defaultAccountType that Register
                        // and ForgotPassword load next time.
                        AccountTypePreference.save(context, loggedInSession.user.accountType)
                        session = loggedInSession
                        screen = Screen.Home
                        "Login successful."
                    }
                },
                onRegister = {
                    loginMessage = null
                    guestScreen = GuestScreen.Register
                },
                onForgotPassword = {
                    loginMessage = null
                    guestScreen = GuestScreen.ForgotPassword
                },
                statusMessage = loginMessage,
                languageBangla = languageBangla,
                onLanguageChange = ::updateLanguage
            )
            // defaultAccountType is read from preferences on each composition, and a tapped type
            // is saved at once, so the choice carries over to ForgotPassword.
            GuestScreen.Register -> RegisterScreen(
                repository = authFlowRepository,
                onOtpRequired = {
                    registerOtpChallenge = it
                    guestScreen = GuestScreen.RegistrationOtp
                },
                onBackToLogin = { guestScreen = GuestScreen.Login },
                languageBangla = languageBangla,
                onLanguageChange = ::updateLanguage,
                defaultAccountType = AccountTypePreference.load(context),
                onAccountTypeClick = { AccountTypePreference.save(context, it) }
            )
            // Registration OTP step; it only renders when a challenge from Register is present.
            GuestScreen.RegistrationOtp -> {
                val challenge = registerOtpChallenge
                if (challenge == null) {
                    // With no challenge nothing is drawn on this pass; writing guestScreen
                    // recomposes straight into Register.
                    guestScreen = GuestScreen.Register
                } else {
                    // In resetPasswordMode false only onRegistrationVerified does anything. That
                    // path calls saveSession explicitly before setting session, where the login
                    // path does not.
                    OtpVerificationScreen(
                        challenge = challenge,
                        repository = authFlowRepository,
                        resetPasswordMode = false,
                        onRegistrationVerified = { verified ->
                            registerOtpChallenge = null
                            AccountTypePreference.save(context, verified.user.accountType)
                            authRepository.saveSession(verified)
                            session = verified
                            screen = Screen.Home
                        },
                        onResetCodeVerified = {},
                        onBackToLogin = {
                            registerOtpChallenge = null
                            guestScreen = GuestScreen.Register
                        },
                        languageBangla = languageBangla,
                        onLanguageChange = ::updateLanguage
                    )
                }
            }
            // Same shape as Register, but a returned challenge leads to the password-reset OTP
            // step.
            GuestScreen.ForgotPassword -> ForgotPasswordScreen(
                repository = authFlowRepository,
                onOtpRequired = {
                    forgotOtpChallenge = it
                    guestScreen = GuestScreen.PasswordResetOtp
                },
                onBackToLogin = { guestScreen = GuestScreen.Login },
                languageBangla = languageBangla,
                onLanguageChange = ::updateLanguage,
                defaultAccountType = AccountTypePreference.load(context),
                onAccountTypeClick = { AccountTypePreference.save(context, it) }
            )
            // Mirrors the registration OTP step with resetPasswordMode true. The token is stored
            // before the challenge is cleared and the screen switches, so PasswordReset finds it.
            GuestScreen.PasswordResetOtp -> {
                val challenge = forgotOtpChallenge
                if (challenge == null) {
                    guestScreen = GuestScreen.ForgotPassword
                } else {
                    OtpVerificationScreen(
                        challenge = challenge,
                        repository = authFlowRepository,
                        resetPasswordMode = true,
                        onRegistrationVerified = {},
                        onResetCodeVerified = { token ->
                            resetToken = token
                            forgotOtpChallenge = null
                            guestScreen = GuestScreen.PasswordReset
                        },
                        onBackToLogin = {
                            forgotOtpChallenge = null
                            guestScreen = GuestScreen.ForgotPassword
                        },
                        languageBangla = languageBangla,
                        onLanguageChange = ::updateLanguage
                    )
                }
            }
            GuestScreen.PasswordReset -> {
                val token = resetToken
                // The reset form needs the reset token, so without one the flow restarts at
                // forgot-password.
                if (token == null) {
                    guestScreen = GuestScreen.ForgotPassword
                } else {
                    // On success the token is dropped and a message in the current language is
                    // left in loginMessage for the Login screen. Going back returns to
                    // ForgotPassword, not Login.
                    PasswordResetScreen(
                        repository = authFlowRepository,
                        resetToken = token,
                        onPasswordReset = {
                            resetToken = null
                            loginMessage = localizedUiPair(
                                languageBangla,
                                "পাসওয়ার্ড রিসেট হয়েছে। নতুন পাসওয়ার্ড দিয়ে লগইন করুন।",
                                "Password reset. Please login with your new password."
                            )
                            guestScreen = GuestScreen.Login
                        },
                        onBackToLogin = {
                            resetToken = null
                            guestScreen = GuestScreen.ForgotPassword
                        },
                        languageBangla = languageBangla,
                        onLanguageChange = ::updateLanguage
                    )
                }
            }
        }
        // Returning here means none of the authenticated branches below compose while the user is
        // a guest.
        return
    }

    // Tells the server and clears the stored session, then the state, which returns composition to
    // the guest flow at Login.
    fun logout() {
        // guestScreen still holds the last guest step from before login, so it is reset before the
        // session is cleared.
        guestScreen = GuestScreen.Login
        onLogout(apiClient, authenticated, authRepository, sessionState, screenState)
    }

    // The checks run in order, so profile setup takes precedence. A business session with both
    // flags true first shows ProfileSetupScreen. Completing it saves profileSetupRequired false
    // and the next composition shows BusinessShopSetupScreen.
    if (authenticated.profileSetupRequired) {
        ProfileSetupScreen(
            repository = authFlowRepository,
            token = authenticated.token,
            accountType = authenticated.user.accountType,
            onProfileCompleted = { name ->
                val updatedSession = authenticated.copy(
                    profileSetupRequired = false,
                    user = authenticated.user.copy(name = name)
                )
                authRepository.saveSession(updatedSession)
                session = updatedSession
                screen = Screen.Home
            },
            languageBangla = languageBangla,
            onLanguageChange = ::updateLanguage
        )
    } else if (authenticated.user.accountType == "business" && authenticated.shopSetupRequired) {
        // A business account's first Shop is created before its app opens.
        BusinessShopSetupScreen(
            client = apiClient,
            token = authenticated.token,
            initialMobile = authenticated.user.mobile,
            onCompleted = {
                val updatedSession = authenticated.copy(shopSetupRequired = false)
                authRepository.saveSession(updatedSession)
                session = updatedSession
            },
            languageBangla = languageBangla,
            onLanguageChange = ::updateLanguage
        )
    } else if (authenticated.user.accountType == "business") {
        // The business app receives the session's userId as userScope, along with the shared
        // client and token.
        BusinessProductionApp(
            session = authenticated,
            baseUrl = baseUrl,
            client = apiClient,
            token = authenticated.token,
            userScope = authenticated.user.userId,
            languageBangla = languageBangla,
            onLanguageChange = ::updateLanguage,
            onLogout = { logout() }
        )
    } else {
        // Every accountType other than "business" lands here, not only a customer value.
        CustomerProductionApp(
            session = authenticated,
            baseUrl = baseUrl,
            apiClient = apiClient,
            languageBangla = languageBangla,
            onLanguageChange = ::updateLanguage,
            onLogout = ::logout
        )
    }
}

/**
 * Stops offline sync and launches logoutSession on Dispatchers.IO. The session state and screen
 * state are passed as MutableState objects so that coroutine can write them after this call
 * returns.
 */
private fun onLogout(
    api: MyShopApiClient,
    session: AuthSession,
    repository: AuthRepository,
    sessionState: MutableState<AuthSession?>,
    screenState: MutableState<Screen>
) {
    // The coordinator is stopped before the coroutine is launched, so the stop is issued before
    // logoutSession starts.
    BusinessOfflineSyncCoordinator.stop()
    // A new CoroutineScope is created for each logout and no Job is kept, so the work is not tied
    // to the composable's lifecycle and nothing here cancels it.
    CoroutineScope(Dispatchers.IO).launch { logoutSession(api, session, repository, sessionState, screenState) }
}
