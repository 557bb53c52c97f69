/*
 * Shows the OTP entry form for a challenge, runs one ticker that counts down both the code's
 * expiry and the resend wait, and sends verify and resend clicks to submitOtpVerification and
 * submitOtpResend. currentChallenge holds the challenge in use and keys the ticker effect. The
 * resend function receives the challenge, code and both counters as mutable states, so it can
 * replace them and start a new countdown. resetPasswordMode is passed through to both functions,
 * along with the two success callbacks.
 */
package com.dallevio.app.ui.auth

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.dallevio.app.core.model.AuthSession
import com.dallevio.app.core.model.OtpChallenge
import com.dallevio.app.data.repository.AuthFlowRepository
import com.dallevio.app.ui.core.localizedDigits
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The OTP step of registration (resetPasswordMode false, gives a session) or of password reset
 * (gives the reset token). The expiry countdown starts from the challenge; resend waits 60 seconds.
 */
@Composable
fun OtpVerificationScreen(
    challenge: OtpChallenge,
    repository: AuthFlowRepository,
    resetPasswordMode: Boolean,
    onRegistrationVerified: (AuthSession) -> Unit,
    onResetCodeVerified: (String) -> Unit,
    onBackToLogin: () -> Unit,
    languageBangla: Boolean,
    onLanguageChange: (Boolean) -> Unit,
) {
    // Keyed on the challenge parameter, so a new challenge from the caller resets the code, both
    // countdowns and the held challenge; loading and error are not keyed and survive that change.
    val currentChallenge = remember(challenge) { mutableStateOf(challenge) }
    val otp = remember(challenge) { mutableStateOf("") }
    // A negative expiresInSeconds is clamped to 0, which shows the expired message from the first
    // frame.
    val secondsLeft = remember(challenge) { mutableStateOf(challenge.expiresInSeconds.coerceAtLeast(0)) }
    val resendSeconds = remember(challenge) { mutableStateOf(60) }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Restarts with every new challenge, the resent one included.
    LaunchedEffect(currentChallenge.value) {
        // The loop keeps going until both counters reach zero, each clamped at 0. For example,
        // with expiry 30 and resend 60, the code shows expired after 30 ticks, the resend button
        // enables after 60, and then the loop ends.
        while (secondsLeft.value > 0 || resendSeconds.value > 0) {
            delay(1_000)
            secondsLeft.value = (secondsLeft.value - 1).coerceAtLeast(0)
            resendSeconds.value = (resendSeconds.value - 1).coerceAtLeast(0)
        }
    }

    val mobile = currentChallenge.value.mobile
    AuthFormLayout(
        title = if (languageBangla) "OTP যাচাই করুন" else "Verify OTP",
        subtitle = if (languageBangla) "$mobile নম্বরে পাঠানো কোডটি দিন" else "Enter the code sent to $mobile",
        languageBangla = languageBangla,
        onLanguageChange = onLanguageChange,
        loading = loading.value,
        error = error.value,
    ) {
        AuthTextField(otp.value, { otp.value = it; error.value = null }, "OTP", !loading.value, digitsUpTo = 6)
        // Minutes and zero-padded seconds, e.g. 125 seconds gives "2:05".
        val clock = "%d:%02d".format(secondsLeft.value / 60, secondsLeft.value % 60)
        Text(
            when {
                // A count of zero wins over the language branches, so the expired text replaces
                // the clock in both languages.
                secondsLeft.value == 0 -> if (languageBangla) "কোডের মেয়াদ শেষ। নতুন কোড নিন।" else "The code has expired. Request a new one."
                languageBangla -> "কোডের মেয়াদ শেষ হবে ${localizedDigits(true, clock)} পরে"
                else -> "Code expires in $clock"
            },
        )
        AuthSubmitButton(if (languageBangla) "যাচাই করুন" else "Verify", loading.value) {
            loading.value = true
            error.value = null
            scope.launch {
                submitOtpVerification(resetPasswordMode, repository, onResetCodeVerified, onRegistrationVerified, currentChallenge, otp, error, loading)
            }
        }
        // Resend stays disabled until the 60-second wait runs out, and also while any request is
        // running.
        val canResend = resendSeconds.value == 0 && !loading.value
        AuthBackButton(
            text = when {
                resendSeconds.value == 0 -> if (languageBangla) "আবার OTP পাঠান" else "Resend OTP"
                languageBangla -> "আবার OTP পাঠান (${localizedDigits(true, resendSeconds.value.toString())})"
                else -> "Resend OTP (${resendSeconds.value})"
            },
            enabled = canResend,
        ) {
            loading.value = true
            error.value = null
            scope.launch { submitOtpResend(resetPasswordMode, repository, currentChallenge, otp, secondsLeft, resendSeconds, loading, error) }
        }
        AuthBackButton(if (languageBangla) "ফিরে যান" else "Back", !loading.value, onBackToLogin)
    }
}
