/*
 * Opens the main activity against the served site and calls the first tab's bridges as a page
 * would: device attributes and client features, login through the Cordova and native bridges, an
 * unknown action and a navigation; then an HTTP 500 followed by a finished page must raise an
 * alert dialog.
 */
package com.obnerex.community.webview

import android.webkit.WebResourceResponse
import android.webkit.WebViewClient
import com.obnerex.community.*
import com.obnerex.community.activity.CommunitiesLoginActivity
import com.obnerex.community.bridge.BridgeJsInterface
import com.obnerex.community.bridge.OauthBridgeInterface
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The calls the page makes on the tab's bridges; the server error alert. */
@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    @Test fun pageCallsOnTheBridgesAreAnswered() {
        val site = serveSite()
        val activity = launchMain().get()
        playPage(activity, null)
        val engine = firstTabOrNull(activity)!!.engine
        val web = shadowOf(engine.webView)
        val attributes = JSONObject(engine.internalBridgeJsInterface.deviceAttributes())
        assertTrue(attributes.getLong("nativeLoadTime") >= 0 && attributes.getString("connectionType").isNotEmpty())
        // facade.yaml turns none of them on
        assertEquals(JSONObject("""{"nativeBrowserAuthentication":false,"deepLinks":false,"marketingCloudPush":false,"salesforcePush":false,"multiAppSso":false}""").toString(),
            JSONObject(engine.internalBridgeJsInterface.clientFeatures()).toString())

        val shadow = shadowOf(activity)
        // Lets queued work run for 300 ms, then reads the class of the next started activity, or
        // null when none was started.
        fun started(): String? { idleFor(300); return shadow.nextStartedActivity?.component?.className }
        // Drains the activities started during launch, so started() sees only those the bridge
        // calls start.
        while (shadow.nextStartedActivity != null) Unit
        val cordova = web.getJavascriptInterface("_communityCordovaBridge") as OauthBridgeInterface
        cordova.authenticate()
        assertEquals(CommunitiesLoginActivity::class.java.name, started())
        val bridge = web.getJavascriptInterface("_NativeBridge") as BridgeJsInterface
        // Known action types answer ok:true and login opens the login activity, while an unknown
        // type such as fly answers ok:false.
        assertEquals("""{"ok":true}""", bridge.onAction("""{"type":"login"}"""))
        assertEquals(CommunitiesLoginActivity::class.java.name, started())
        assertEquals("""{"ok":false}""", bridge.onAction("""{"type":"fly"}"""))
        // The navigation's answer is not checked; only that the URL ends up loaded in this tab's
        // WebView.
        bridge.onAction("""{"type":"navigateToExternalUri","uri":"http://localhost:8080/s/article/1"}""")
        assertTrue(idleUntil { web.lastLoadedUrl == "http://localhost:8080/s/article/1" })

        val client = engine.webviewClient as WebViewClient
        // Reports the error first, then finishes the page; the dialog is awaited only after both
        // calls.
        client.onReceivedHttpError(engine.webView, null, WebResourceResponse("text/html", "utf-8", 500, "Error", null, null))
        client.onPageFinished(engine.webView, SITE)
        assertTrue(idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        site.shutdown()
    }
}
