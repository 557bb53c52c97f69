/*
 * A closed set of six singleton guest screen keys, so any exhaustive when over GuestScreen must
 * handle all six.
 */
package com.dallevio.app

internal sealed interface GuestScreen {
    data object Login : GuestScreen
    data object Register : GuestScreen
    data object RegistrationOtp : GuestScreen
    data object ForgotPassword : GuestScreen
    data object PasswordReset : GuestScreen
    data object PasswordResetOtp : GuestScreen
}
