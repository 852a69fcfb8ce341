package com.obnerex.community.example

import android.graphics.Bitmap
import com.obnerex.community.idleFor
import com.obnerex.community.launchMain
import com.obnerex.community.menuJson
import com.obnerex.community.serveSite
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test: the host's part. Starts the app from its manifest under Robolectric, opens the
 * launcher activity, plays the page's part through its bridge, prints what the screen shows and
 * saves a screenshot to target/app-start.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        val site = serveSite()
        val activity = launchMain().get()
        idleFor(1500)
        println("Screen: splash shown = ${activity.viewModel.shouldShowContent.value != true}")
        val first = runBlocking { activity.nativeNavigationManager.first() }
        val bridge = first.engine.internalBridgeJsInterface
        // The page's part: its bootstrap hands over the menu, then it reports the page as loaded.
        bridge.webAppBootstrapDone(menuJson("Home", "Topics", "Groups"))
        bridge.webAppPageLoadDone(true)
        idleFor(3000)
        println("Screen: content shown = ${activity.viewModel.shouldShowContent.value}")
        println("WebView URL: ${shadowOf(first.engine.webView).lastLoadedUrl}")
        val menu = activity.binding.bottomNavigation.menu
        println("Tabs: " + (0 until menu.size()).joinToString { menu.getItem(it).title.toString() })
        val root = activity.window.decorView.rootView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(android.graphics.Canvas(bitmap))
        File("target/app-start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/app-start.png")
        site.shutdown()
    }
}
