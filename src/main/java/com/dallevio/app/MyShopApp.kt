package com.dallevio.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.dallevio.app.core.model.OtpChallenge
import com.dallevio.app.data.local.AccountTypePreference
import com.dallevio.app.data.local.LanguagePreference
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
import com.dallevio.app.ui.customer.CustomerProductionApp

// Root composable: shows the guest auth flow until a session exists, then profile setup
// or the business / customer app depending on the account type.
@Composable
fun MyShopApp(authRepository: AuthRepository, baseUrl: String) {
    // Keyed on baseUrl, so the clients are rebuilt only when the URL changes and survive other
    // recompositions.
    val apiClient = remember(baseUrl) { MyShopApiClient(baseUrl) }
    val authFlowRepository = remember(baseUrl) { AuthFlowRepository(AuthFlowApiClient(baseUrl)) }
    // Preferences are read and written through the application context.
    val context = LocalContext.current.applicationContext
    // Loaded once on first composition; later changes go through updateLanguage, which keeps state
    // and storage in step.
    var languageBangla by remember { mutableStateOf(LanguagePreference.load(context)) }
    // Restored once; null starts the guest flow at Login.
    var session by remember { mutableStateOf(authRepository.restoreSession()) }
    var screen by remember { mutableStateOf<Screen>(Screen.Home) }
    var guestScreen by remember { mutableStateOf<GuestScreen>(GuestScreen.Login) }
    var registerOtpChallenge by remember { mutableStateOf<OtpChallenge?>(null) }
    var forgotOtpChallenge by remember { mutableStateOf<OtpChallenge?>(null) }
    var resetEmail by remember { mutableStateOf<String?>(null) }
    var loginMessage by remember { mutableStateOf<String?>(null) }

    fun updateLanguage(bangla: Boolean) {
        languageBangla = bangla
        LanguagePreference.save(context, bangla)
    }

    // Copied into a local val so it can be smart-cast to non-null after the guest branch returns,
    // which the delegated var cannot.
    val authenticated = session
    if (authenticated == null) {
        when (guestScreen) {
            GuestScreen.Login -> LoginScreen(
                onLogin = { email, password, role, rememberMe ->
                    authRepository.login(email, password, role, rememberMe).map { loggedInSession ->
                        loginMessage = null
                        // Saved before the session switch so the register and forgot-password
                        // forms later default to this account type.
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
            GuestScreen.RegistrationOtp -> {
                val challenge = registerOtpChallenge
                // A missing challenge means the OTP step cannot render. Setting the state sends
                // composition back to the Register form, and nothing is drawn this pass.
                if (challenge == null) {
                    guestScreen = GuestScreen.Register
                } else {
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
            GuestScreen.PasswordResetOtp -> {
                val challenge = forgotOtpChallenge
                // Same rule as registration: no challenge means a fresh request from the
                // forgot-password form.
                if (challenge == null) {
                    guestScreen = GuestScreen.ForgotPassword
                } else {
                    OtpVerificationScreen(
                        challenge = challenge,
                        repository = authFlowRepository,
                        resetPasswordMode = true,
                        onRegistrationVerified = {},
                        onResetCodeVerified = { email ->
                            resetEmail = email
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
                val email = resetEmail
                // The reset form needs the verified email, so without one the flow restarts at
                // forgot-password.
                if (email == null) {
                    guestScreen = GuestScreen.ForgotPassword
                } else {
                    PasswordResetScreen(
                        repository = authFlowRepository,
                        resetToken = email,
                        onPasswordReset = {
                            resetEmail = null
                            loginMessage = "Password reset. Please login with your new password."
                            guestScreen = GuestScreen.Login
                        },
                        onBackToLogin = {
                            resetEmail = null
                            guestScreen = GuestScreen.ForgotPassword
                        },
                        languageBangla = languageBangla,
                        onLanguageChange = ::updateLanguage
                    )
                }
            }
        }
        // Ends composition here, so everything below runs only with a non-null session.
        return
    }

    // Clears the stored session first, then the state, which returns composition to the guest
    // flow.
    fun logout() {
        authRepository.clearSession()
        session = null
        screen = Screen.Home
    }

    // Profile setup takes precedence over the account-type routing until it is completed.
    if (authenticated.profileSetupRequired) {
        ProfileSetupScreen(
            repository = authFlowRepository,
            token = authenticated.token,
            accountType = authenticated.user.accountType,
            onProfileCompleted = { accountType ->
                val updatedSession = authenticated.copy(
                    profileSetupRequired = false,
                    user = authenticated.user.copy(accountType = accountType)
                )
                authRepository.saveSession(updatedSession)
                session = updatedSession
                screen = Screen.Home
            },
            languageBangla = languageBangla,
            onLanguageChange = ::updateLanguage
        )
    } else if (authenticated.user.accountType == "business") {
        // Only the exact value "business" selects this app.
        BusinessProductionApp(
            session = authenticated,
            baseUrl = baseUrl,
            apiClient = apiClient,
            token = authenticated.token,
            userId = authenticated.user.userId,
            languageBangla = languageBangla,
            onLanguageChange = ::updateLanguage,
            onLogout = { logout() }
        )
    } else {
        // Any other account type, including an empty one, gets the customer app.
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
