/*
 * Exercises the authentication data layer against a BackendStub: AuthRepository for password login
 * and the stored session, and AuthFlowRepository for the OTP registration and password-reset
 * flows. Each test seeds the stub, drives the repositories and checks the returned Result values
 * and their messages. OTP codes are read back from the stub with lastOtp. FakeAndroidKeyStore is
 * installed when the test is constructed, before any SecureSessionStore exists, and the stub is
 * stopped after each test.
 */
package com.dallevio.app.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.dallevio.app.data.local.SecureSessionStore
import com.dallevio.app.data.remote.AuthApiClient
import com.dallevio.app.data.remote.AuthFlowApiClient
import com.dallevio.app.data.repository.AuthFlowRepository
import com.dallevio.app.data.repository.AuthRepository
import com.dallevio.stubs.BackendStub
import com.dallevio.stubs.FakeAndroidKeyStore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthDataLayerTest {
    /**
     * JUnit builds a new instance for every test method, so each test starts with a fresh, empty
     * stub, which stopBackend shuts down afterwards.
     */
    private val backend = BackendStub().start()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val flow = AuthFlowRepository(AuthFlowApiClient(backend.baseUrl))

    /**
     * Runs after the property initializers but before any test body, so the fake key store is in
     * place before authRepository() creates a SecureSessionStore.
     */
    init {
        FakeAndroidKeyStore.install()
    }

    @After
    fun stopBackend() = backend.stop()

    /**
     * Builds a new repository and store on every call, so restoreSession after a login has to read
     * the session back from preferences rather than from memory.
     */
    private fun authRepository() = AuthRepository(AuthApiClient(backend.baseUrl), SecureSessionStore(context))

    @Test
    fun loginStoresAnEncryptedSessionThatRestores_aWrongPasswordStoresNothing() = runBlocking {
        backend.addAccount("business", "01711111111", "secret1", "Rahim")

        val refused = authRepository().login("01711111111", "business", "wrong-password")
        assertEquals("The mobile number or password is incorrect.", refused.exceptionOrNull()?.message)
        // A refused login must leave nothing that a later restore could pick up.
        assertNull(authRepository().restoreSession())

        val session = authRepository().login("01711111111", "business", "secret1").getOrThrow()
        assertEquals(session, authRepository().restoreSession())
        // The raw preference value must not contain the token in plain text, which shows the
        // session is stored encrypted.
        val stored = context.getSharedPreferences("myshop_secure_session", Context.MODE_PRIVATE).getString("access_token", null)!!
        assertFalse(stored.contains(session.token))
    }

    @Test
    fun registrationOtpGivesASession_aWrongOtpIsRefused() = runBlocking {
        val challenge = flow.startRegistration("01822222222", "customer", "secret1", "secret1").getOrThrow()
        val code = backend.lastOtp("01822222222")

        // Sends whichever of two fixed codes differs from the real one, so the code is wrong for
        // certain: if the stub issued 123456, then 654321 is sent.
        val wrong = flow.verifyRegistrationOtp("customer", challenge.verificationToken, if (code == "123456") "654321" else "123456")
        assertEquals("The OTP is incorrect.", wrong.exceptionOrNull()?.message)

        val session = flow.verifyRegistrationOtp(challenge.accountType, challenge.verificationToken, code).getOrThrow()
        assertEquals("customer", session.user.accountType)
        assertTrue(session.profileSetupRequired)
    }

    @Test
    fun forgotPasswordOtpAndResetLetTheNewPasswordLogIn() = runBlocking {
        backend.addAccount("customer", "01933333333", "oldpass1", "Karim")
        val challenge = flow.startPasswordReset("01933333333", "customer").getOrThrow()
        val resetToken = flow.verifyPasswordResetOtp(challenge.verificationToken, backend.lastOtp("01933333333"), challenge.accountType).getOrThrow()
        flow.resetPassword(resetToken, "newpass1", "newpass1").getOrThrow()

        // Uses a bare API client with no session store, so the checks below only test which
        // password the server now accepts.
        val client = AuthApiClient(backend.baseUrl)
        assertTrue(client.login("01933333333", "customer", "oldpass1").isFailure)
        assertEquals("Karim", client.login("01933333333", "customer", "newpass1").getOrThrow().user.name)
    }
}
