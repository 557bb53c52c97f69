package com.dallevio.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.core.view.children
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.dallevio.app.data.local.LanguagePreference
import com.dallevio.app.data.local.SecureSessionStore
import com.dallevio.app.data.remote.AuthApiClient
import com.dallevio.app.data.repository.AuthRepository
import com.dallevio.stubs.BackendStub
import com.dallevio.stubs.FakeAndroidKeyStore
import com.dallevio.stubs.addShop
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The job tests' harness: the backend stand-in on a free port, English, WorkManager for the offline
 * sync, MainActivity started with a session stored as the app stores it, and the screen helpers.
 */
abstract class JobsHarness {
    @get:Rule
    val compose = createEmptyComposeRule()

    val stub = BackendStub().start()
    val context: Context = ApplicationProvider.getApplicationContext()
    var app: ActivityScenario<MainActivity>? = null

    init {
        FakeAndroidKeyStore.install()
        System.setProperty("myshop.baseUrl", stub.baseUrl)
        LanguagePreference.load(context)
        LanguagePreference.save(context, false)
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    @After
    fun stopHarness() {
        app?.close()
        stub.stop()
        System.clearProperty("myshop.baseUrl")
        WorkManagerImpl.setDelegate(null)
        ShadowLooper.idleMainLooper()
    }

    /** A business account with one shop whose session the app kept; MainActivity started. */
    fun startAsOwner(): BackendStub.Account {
        val owner = stub.addAccount("business", "01711111111", "secret1", "Rahim")
        stub.addShop(owner, "Rahim Store")
        startSignedIn(owner)
        return owner
    }

    /** [account]'s session (password "secret1") stored as the app stores it at login; MainActivity started. */
    fun startSignedIn(account: BackendStub.Account) {
        runBlocking { AuthRepository(AuthApiClient(stub.baseUrl), SecureSessionStore(context)).login(account.mobile, account.accountType, "secret1").getOrThrow() }
        app?.close()
        app = ActivityScenario.launch(MainActivity::class.java)
    }

    fun shows(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Taps the first node showing exactly [text], once there is one. */
    fun tap(text: String) {
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText(text).onFirst().performSemanticsAction(SemanticsActions.OnClick)
    }

    fun type(label: String, value: String) = compose.onNode(hasText(label) and hasSetTextAction()).performTextReplacement(value)

    /** A request of [url] as a WebView hands it to its client. */
    fun request(url: String, method: String = "GET") = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = true
        override fun hasGesture() = false
        override fun getMethod() = method
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** The stand-in answers the bootstrap [view] loaded and the client follows its redirect; returns the session cookie. */
    fun bootstrap(view: WebView): String {
        val reply = http(shadowOf(view).lastLoadedUrl, shadowOf(view).lastAdditionalHttpHeaders)
        shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, request(stub.baseUrl + reply.getHeaderField("Location")))
        return reply.getHeaderField("Set-Cookie").substringBefore(';')
    }

    /**
     * The shop dashboard's hidden /dashboard page loads, which lets the transactions and customers
     * asked for on the dashboard open: its bootstrap, then the landing page, which the client loads
     * once more after the bootstrap; each load finishes. Returns the session cookie.
     */
    fun dashboardLoaded(): String {
        val view = webViews().single { shadowOf(it).lastLoadedUrl.endsWith("/native/session/bootstrap") }
        val cookie = bootstrap(view)
        repeat(2) { shadowOf(view).webViewClient.onPageFinished(view, shadowOf(view).lastLoadedUrl) }
        return cookie
    }

    /** The WebViews the app shows now, outermost first. */
    fun webViews(): List<WebView> {
        compose.waitForIdle()
        var views: List<WebView> = emptyList()
        app!!.onActivity { activity ->
            views = generateSequence(listOf<View>(activity.window.decorView)) { level ->
                level.flatMap { (it as? ViewGroup)?.children.orEmpty() }.takeIf { it.isNotEmpty() }
            }.flatten().filterIsInstance<WebView>().toList()
        }
        return views
    }
}

/** The device's network as the system reports it: a validated internet connection, or none. */
fun setOnline(online: Boolean) {
    val manager = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)!!
    shadowOf(manager).setDefaultNetworkActive(online)
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    manager.activeNetwork?.let { shadowOf(manager).setNetworkCapabilities(it, capabilities) }
}

/** An HTTP request to the stand-in as a page makes it: [form] (urlencoded) posted when given. */
fun http(url: String, headers: Map<String, String>, form: String? = null) = (URL(url).openConnection() as HttpURLConnection).apply {
    instanceFollowRedirects = false
    headers.forEach(::setRequestProperty)
    if (form != null) {
        requestMethod = "POST"
        doOutput = true
        setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        outputStream.use { it.write(form.toByteArray()) }
    }
}
