package com.obnerex.community.example

import android.graphics.Bitmap
import android.os.Looper
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.navigation.CommunityWebViewFragment
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowWebSettings
import org.robolectric.shadows.ShadowWebView

/**
 * Not a test: the host's part. Starts the app from its manifest under Robolectric, opens the
 * launcher activity, plays the page's part through its bridge, prints what the screen shows and
 * saves a screenshot to target/app-start.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    private fun runMainLooper(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun start() {
        val site = MockWebServer().apply { dispatcher = object : okhttp3.mockwebserver.Dispatcher() {
            override fun dispatch(request: okhttp3.mockwebserver.RecordedRequest) = MockResponse().setBody("<html><body>Community</body></html>")
        }; start(8080) }
        // The device's WebView: Robolectric's has no version of its own
        ShadowWebSettings.setDefaultUserAgent(USER_AGENT)
        val activity = Robolectric.buildActivity(CommunitiesWebviewActivity::class.java).setup().get()
        runMainLooper(1500)
        println("Screen: splash shown = ${activity.viewModel.shouldShowContent.value != true}")
        val first = runBlocking { activity.nativeNavigationManager.first() }
        val bridge = first.engine.internalBridgeJsInterface
        // The page's part: its bootstrap hands over the menu, then it reports the page as loaded.
        bridge.webAppBootstrapDone(MENU)
        bridge.webAppPageLoadDone(true)
        runMainLooper(3000)
        println("Screen: content shown = ${activity.viewModel.shouldShowContent.value}")
        println("WebView URL: ${(shadowOf(first.engine.webView) as ShadowWebView).lastLoadedUrl}")
        val menu = activity.binding.bottomNavigation.menu
        println("Tabs: " + (0 until menu.size()).joinToString { menu.getItem(it).title.toString() })
        val root = activity.window.decorView.rootView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(android.graphics.Canvas(bitmap))
        File("target/app-start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/app-start.png")
        site.shutdown()
    }

    private companion object {
        const val USER_AGENT = "Mozilla/5.0 (Linux; Android 15) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.6099.230 Mobile Safari/537.36"
        const val MENU = """{"menuItems":[
            {"name":"Home","targetUrl":"http://localhost:8080/s/"},
            {"name":"Topics","targetUrl":"http://localhost:8080/s/topics"},
            {"name":"Groups","targetUrl":"http://localhost:8080/s/groups"}]}"""
    }
}
