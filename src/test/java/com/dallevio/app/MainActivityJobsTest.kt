package com.dallevio.app

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.core.view.children
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.WorkManagerTestInitHelper
import com.dallevio.app.data.local.LanguagePreference
import com.dallevio.app.data.local.SecureSessionStore
import com.dallevio.app.data.remote.AuthApiClient
import com.dallevio.app.data.repository.AuthRepository
import com.dallevio.app.notifications.MyShopFirebaseMessagingService
import com.dallevio.stubs.BackendStub
import com.dallevio.stubs.FakeAndroidKeyStore
import com.dallevio.stubs.addShop
import com.dallevio.stubs.pushData
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The guest and push jobs (G1-G8, N1-N3), each run from MainActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class MainActivityJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Started while the test instance is built, before init, so its baseUrl exists when init
     * copies it into the property.
     */
    private val stub = BackendStub().start()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private var app: ActivityScenario<MainActivity>? = null

    init {
        FakeAndroidKeyStore.install()
        // What the app's startup provider does on a device (Robolectric starts no providers).
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        System.setProperty("myshop.baseUrl", stub.baseUrl)
        // A user who chose English earlier; G7 switches.
        LanguagePreference.load(context)
        LanguagePreference.save(context, false)
    }

    @After
    fun stop() {
        app?.close()
        stub.stop()
        // Dropping the delegate removes this test's WorkManager, so the next test's init can
        // install a fresh one.
        WorkManagerImpl.setDelegate(null)
        System.clearProperty("myshop.baseUrl")
    }

    private fun start(intent: Intent = Intent(context, MainActivity::class.java)) {
        // Closing the earlier scenario first leaves one activity, so text lookups only see the
        // screen just launched.
        app?.close()
        app = ActivityScenario.launch(intent)
    }

    /**
     * Matches text as a substring anywhere on screen and fails the test after 30 s if no node ever
     * shows it.
     */
    private fun shows(text: String) = compose.waitUntil(30_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Unlike a waiting tap, this needs exactly one node with this exact text to exist already,
     * which is why most taps follow a shows() call.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)

    private fun type(label: String, value: String) = compose.onNode(hasText(label) and hasSetTextAction()).performTextReplacement(value)

    /**
     * The account type is chosen before the fields are filled; remember taps the only toggleable
     * node on the login screen.
     */
    private fun login(mobile: String, password: String, business: Boolean = false, remember: Boolean = false) {
        if (business) tap("Business")
        type("Mobile Number", mobile)
        type("Password", password)
        if (remember) compose.onNode(isToggleable()).performSemanticsAction(SemanticsActions.OnClick)
        tap("Login")
    }

    /** A session kept by an earlier run (remember me). */
    private fun storedSession(account: BackendStub.Account) = runBlocking {
        // Logs in through the app's own repository and secure store with "secret1", so the next
        // start() finds a saved session without the login screen.
        AuthRepository(AuthApiClient(stub.baseUrl), SecureSessionStore(context)).login(account.mobile, account.accountType, "secret1").getOrThrow()
    }

    /** The business app's dashboard, its totals loaded from the stand-in. */
    private fun businessDashboard() {
        shows("Business Dashboard")
        shows("Total Due")
    }

    /** The customer app's dashboard page, opened with [customer]'s session. */
    private fun customerDashboard(customer: BackendStub.Account) {
        shows("Customer Dashboard")
        app!!.onActivity { activity ->
            val web = generateSequence(listOf<View>(activity.window.decorView)) { level ->
                level.flatMap { (it as? ViewGroup)?.children.orEmpty() }.takeIf { it.isNotEmpty() }
            }.flatten().filterIsInstance<WebView>().single()
            // The customer app is a single WebView whose last load must be the session bootstrap
            // URL.
            assertEquals("${stub.baseUrl}/native/session/bootstrap", shadowOf(web).lastLoadedUrl)
            assertSame(customer, stub.tokens[shadowOf(web).lastAdditionalHttpHeaders["Authorization"]?.removePrefix("Bearer ")])
        }
    }

    /**
     * Passing an empty name leaves the profile incomplete, which is how g5 reaches profile setup.
     */
    private fun owner(name: String = "Rahim") = stub.addAccount("business", "01711111111", "secret1", name).also { stub.addShop(it, "Rahim Store") }

    private fun customer() = stub.addAccount("customer", "01811111111", "secret1", "Karim")

    @Test
    fun g1_startsAtLogin_aStoredSessionOpensItsApp() {
        start()
        shows("Welcome Back")
        val session = storedSession(owner())
        start()
        businessDashboard()
        // The dashboard call carries the stored token, so the session was restored rather than
        // logged in again.
        assertEquals("Bearer ${session.token}", stub.calls.last { it.path == "/api/v1/business/dashboard" }.headers["authorization"])
    }

    @Test
    fun g2_aWrongPasswordIsShown_thenEachAccountOpensItsApp() {
        val owner = owner()
        val customer = customer()
        start()
        login(owner.mobile, "wrong-password", business = true)
        shows("The mobile number or password is incorrect.")
        // Business is not tapped again: the test relies on the earlier choice staying selected
        // after the failed attempt.
        login(owner.mobile, "secret1")
        businessDashboard()
        start()
        login(customer.mobile, "secret1")
        customerDashboard(customer)
    }

    @Test
    fun g3_registerWithOtp_resendAndAWrongCode_thenTheSession() {
        start()
        tap("Register")
        type("Mobile Number", "01822222222")
        type("Password", "secret1")
        type("Confirm Password", "secret1")
        tap("Register")
        shows("Verify OTP")
        stub.now = { System.currentTimeMillis() + 61_000 }
        compose.mainClock.advanceTimeBy(61_000)
        tap("Resend OTP")
        // Two outbox entries for this number mean the first OTP and the resent one were both sent.
        compose.waitUntil(30_000) { stub.outbox.count { it.startsWith("01822222222 ") } == 2 }
        // Picks a code different from the latest one: "111111", or "222222" when the latest is
        // "111111", so this attempt always fails.
        type("OTP", if (stub.lastOtp("01822222222") == "111111") "222222" else "111111")
        tap("Verify")
        shows("The OTP is incorrect.")
        type("OTP", stub.lastOtp("01822222222"))
        tap("Verify")
        shows("Complete Your Profile")
        assertEquals("customer", stub.accounts.getValue("customer:01822222222").accountType)
    }

    @Test
    fun g4_forgotPasswordOtpReset_thenTheNewPasswordLogsIn() {
        val customer = customer()
        start()
        tap("Forgot Password?")
        type("Mobile Number", customer.mobile)
        tap("Send OTP")
        shows("Verify OTP")
        type("OTP", stub.lastOtp(customer.mobile))
        tap("Verify")
        shows("Choose a new password")
        type("New Password", "newpass1")
        type("Confirm Password", "newpass1")
        tap("Reset Password")
        shows("Password reset. Please login with your new password.")
        login(customer.mobile, "newpass1")
        customerDashboard(customer)
        assertTrue(stub.matches("newpass1", customer.passwordHash))
    }

    @Test
    fun g5_profileSetupKeepsTheNameAndTheAccountsApp() {
        val owner = owner(name = "")
        start()
        // Remember is on, so the session is stored and its user name can be read back after setup.
        login(owner.mobile, "secret1", business = true, remember = true)
        shows("Complete Your Profile")
        type("Name", "Rahim")
        type("Address", "Dhaka")
        tap("Save")
        businessDashboard()
        assertEquals("Rahim", owner.name)
        assertEquals("Rahim", SecureSessionStore(context).readSession()?.user?.name)
    }

    @Test
    fun g6_firstShopSetup_aRefusalIsShown_thenTheShopAndTheApp() {
        val owner = stub.addAccount("business", "01711111111", "secret1", "Rahim")
        start()
        login(owner.mobile, "secret1", business = true)
        shows("Create Your First Shop")
        type("Shop Name", "Rahim Store")
        type("Shop Address", "Dhaka")
        val tokens = HashMap(stub.tokens)
        stub.tokens.clear()
        tap("Create Shop")
        shows("Unauthenticated.")
        // With the tokens back, the same form is submitted again and now succeeds.
        stub.tokens.putAll(tokens)
        tap("Create Shop")
        businessDashboard()
        // Exactly one shop for this owner shows the refused attempt created nothing.
        assertEquals(listOf("Rahim Store"), stub.shops.values.filter { it.owner === owner }.map { it.name })
    }

    @Test
    fun g7_languageSwitchChangesTheTexts_isSentAndKept() {
        val owner = owner()
        start()
        tap("EN | বাংলা")
        shows("আবার স্বাগতম")
        tap("ব্যবসা")
        type("মোবাইল নম্বর", owner.mobile)
        type("পাসওয়ার্ড", "secret1")
        compose.onNode(isToggleable()).performSemanticsAction(SemanticsActions.OnClick)
        tap("Login")
        shows("মোট বাকি")
        assertEquals("bn", stub.calls.last { it.path == "/api/v1/business/dashboard" }.headers["x-myshop-locale"])
        start()
        // A fresh launch still shows Bangla, so both the language and the remembered session were
        // kept.
        shows("মোট বাকি")
    }

    @Test
    fun g8_logoutTellsTheServer_returnsToLogin_andRestoresNothing() {
        val session = storedSession(owner())
        start()
        businessDashboard()
        tap("More")
        tap("Log out")
        shows("Welcome Back")
        // The server-side token removal is awaited separately, since the login screen may appear
        // before it lands.
        compose.waitUntil(30_000) { stub.tokens[session.token] == null }
        start()
        shows("Welcome Back")
        assertNull(SecureSessionStore(context).readSession())
    }

    /**
     * Every notification posted so far, read through the Robolectric shadow of the system manager.
     */
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    /** The support team answers a conversation of [account]; the host delivers its push. */
    private fun supportReplyPushed(account: BackendStub.Account): Int {
        val conversation = BackendStub.Conversation(stub.newId().toInt(), account, null, "Sales report")
        stub.conversations[conversation.id] = conversation
        stub.supportReply(conversation.id, "We fixed the report.")
        val notice = stub.notices.last()
        Robolectric.buildService(MyShopFirebaseMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("myshop").setData(pushData(notice)).build())
        return conversation.id
    }

    @Test
    fun n1_aSupportMessageForThisUserIsNotified_oneForAnotherIsNot() {
        val customer = customer()
        storedSession(customer)
        supportReplyPushed(customer)
        supportReplyPushed(owner())
        // Only the signed-in customer's reply becomes a notification; the owner's reply, for
        // another account, posts none.
        assertEquals(listOf("We fixed the report."), notifications.map { shadowOf(it).contentText.toString() })
    }

    @Test
    fun n2_tappingTheNotificationOpensTheConversation() {
        val customer = customer()
        storedSession(customer)
        start()
        customerDashboard(customer)
        supportReplyPushed(customer)
        // Relaunching with the intent saved in the notification's PendingIntent is what tapping
        // the notification does.
        start(shadowOf(notifications.single().contentIntent).savedIntent)
        shows("We fixed the report.")
    }

    @Test
    fun n3_aNewTokenReachesTheStandIn_onlyWithASession() {
        val service = Robolectric.buildService(MyShopFirebaseMessagingService::class.java).create().get()
        // This token arrives before any session exists.
        service.onNewToken("fcm-token-1")
        val owner = owner()
        storedSession(owner)
        service.onNewToken("fcm-token-2")
        compose.waitUntil(30_000) { stub.deviceTokens.isNotEmpty() }
        assertEquals(listOf("${owner.userId} fcm-token-2"), stub.deviceTokens)
    }
}
