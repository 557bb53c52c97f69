// Stand-in for a device that starts the app (the README's start command): the host's part and no
// more. It starts the backend stand-in on the address the app's string resource names (or
// -Dmyshop.baseUrl), installs the AndroidKeyStore stand-in, initializes WorkManager (as the app's
// startup provider would; Robolectric starts no providers), launches MainActivity under Robolectric,
// saves a screenshot of the first screen as target/start-screen.png and prints the screen's text.
// -Dstart.session=TYPE:MOBILE:PASSWORD creates that account in the stand-in (a business one with a
// Shop) and stores its session first, so the app opens in the business or the customer app.
package com.dallevio.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.dallevio.app.MainActivity
import com.dallevio.app.R
import com.dallevio.app.data.local.SecureSessionStore
import com.dallevio.app.data.remote.AuthApiClient
import com.dallevio.app.data.repository.AuthRepository
import java.io.File
import java.net.URI
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val baseUrl = System.getProperty("myshop.baseUrl") ?: context.getString(R.string.myshop_api_base_url)
        val stub = BackendStub(URI(baseUrl).port).start()
        FakeAndroidKeyStore.install()
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        System.getProperty("start.session")?.split(':')?.let { (type, mobile, password) ->
            val account = stub.addAccount(type, mobile, password, "Start")
            if (type == "business") stub.addShop(account, "Start Shop")
            runBlocking { AuthRepository(AuthApiClient(baseUrl), SecureSessionStore(context)).login(mobile, type, password).getOrThrow() }
        }
        val app = ActivityScenario.launch(MainActivity::class.java)
        // The first screen's requests to the stand-in finish, then it settles.
        repeat(20) {
            Thread.sleep(100)
            compose.waitForIdle()
        }
        app.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        fun texts(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
        println("MainActivity at $baseUrl, screenshot target/start-screen.png:")
        texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
        app.close()
        stub.stop()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(StartApp::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
