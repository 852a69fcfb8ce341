/*
 * Exposes methods the web page calls over a JavaScript bridge and turns those calls into state in
 * three MutableStateFlows that native code suspends on. Bootstrap and page-load signals arrive on
 * JS threads, are handed to background coroutines, and set the flows to Done or forward AILTN
 * uploads to the send handler. Native callers wait through awaitBootstrapped, awaitJSReady and
 * awaitVisuallyReady, and reset returns all three flows to Waiting before a new load.
 * deviceAttributes and clientFeatures answer the page with JSON strings built from a
 * companion-held attribute object, network state and the feature map.
 */
package com.obnerex.community.ailtn

import android.webkit.JavascriptInterface
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.data.Logger
import com.obnerex.community.faultcheck.NavigationMemoryResult
import com.obnerex.community.interfaces.JsInterface
import com.obnerex.community.json.mapper
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.model.User
import com.obnerex.community.navigation.UrlLoaderCallback
import com.obnerex.community.scopes.AppScope
import com.obnerex.community.scopes.BackgroundScope
import com.obnerex.community.service.AppServices
import com.obnerex.community.service.toFeatureMap
import com.obnerex.community.service.UserManager
import com.salesforce.androidsdk.analytics.SalesforceAnalyticsManager
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.serialization.encodeToString
import org.json.JSONObject

/**
 * The [JsInterface] to be used to communicate with the web app.
 */
class InternalBridgeJsInterface(
    val logger: Logger,
    private val networkConnectivity: NetworkConnectivity,
    private val ailtnSendLogsHandler: AiltnSendLogsHandler,
    private val userManager: UserManager,
    markerScope: MarkerScope<GlobalMarker>
) : JsInterface, UrlLoaderCallback, MarkerScope<GlobalMarker> by markerScope {
    override val jsName = "_NativeInternalBridge"

    // This semaphore is done once the web app notifies us that the JS has been bootstrapped.
    // The web app sends the native nav JSON with this message.
    val webAppBootstrap = MutableStateFlow<WebAppLoadingResult>(WebAppLoadingResult.Waiting)

    // This semaphore is done once the web app has finished loading in JS.
    val webAppPageLoad = MutableStateFlow<WebAppLoadingResult>(WebAppLoadingResult.Waiting)

    // This semaphore is done once the web app has finished loading all assets and data on the page.
    val webAppVisuallyReady = MutableStateFlow<WebAppLoadingResult>(WebAppLoadingResult.Waiting)

    /**
     * Stays -1 until something assigns it, and deviceAttributes sends it unchanged, so the page
     * sees -1 when no time was recorded.
     */
    internal var nativeLoadTime: Long = -1

    /**
     * Called from web page JS when JS finishes initializing but not necessarily data
     */
    @JavascriptInterface
    fun webAppBootstrapDone(nativeNavigationJson: String?) {
        // Visual readiness is marked Done by bootstrap as well as by page load, so
        // awaitVisuallyReady resumes on whichever signal comes first.
        BackgroundScope.launch {
            webAppVisuallyReady.emit(WebAppLoadingResult.Done(null))
        }
        BackgroundScope.launch {
            logger.i("The site has been bootstrapped. The JS framework has been initialized but not all functionality may be ready to use (webAppBootstrapDone)")
            // bootStrapComplete launches its own coroutine, so the remember call below may run
            // before webAppBootstrap turns Done; the JSON passed to both may be null.
            bootStrapComplete(nativeNavigationJson)
            GlobalServices.networkCacheManager.remember(nativeNavigationJson)
        }
    }

    /**
     * Only the first Done is kept until reset, so a later bootstrap with different JSON does not
     * replace it; awaitBootstrapped also calls this with cached JSON.
     */
    private fun bootStrapComplete(nativeNavigationJson: String?) {
        BackgroundScope.launch {
            logger.i("The site has been bootstrapped. The JS framework has been initialized but not all functionality may be ready to use (webAppBootstrapDone)")
            // One atomic step, so of two concurrent calls only the first sets Done.
            webAppBootstrap.update { current ->
                if (current is WebAppLoadingResult.Done) current else WebAppLoadingResult.Done(nativeNavigationJson)
            }
        }
    }

    /**
     * Called from web page JS when the web page finishes loading
     * @param isReadyToReceiveAILTNCall true if the web page has registered an AILTN Listener
     */
    @JavascriptInterface
    fun webAppPageLoadDone(isReadyToReceiveAILTNCall: Boolean) {
        BackgroundScope.launch {
            webAppVisuallyReady.emit(WebAppLoadingResult.Done(null))
        }
        BackgroundScope.launch {
            logger.i("The site has been loaded. All functionality should be available (webAppPageLoadDone)")
            // tryEmit on a MutableStateFlow always succeeds because the flow keeps only its latest
            // value, so this never drops the signal.
            webAppPageLoad.tryEmit(WebAppLoadingResult.Done(null))
            if (isReadyToReceiveAILTNCall) {
                webAppReadyToReceiveAILTN()
            }
        }
    }

    /**
     * Runs inside the BackgroundScope coroutine started by webAppPageLoadDone, so the payload send
     * happens off the JS thread.
     */
    private suspend fun webAppReadyToReceiveAILTN() {
        logger.i("This site is using AILTN and the event payload will be sent (webAppPageLoadDone)")
        AppScope.launch {
            webAppVisuallyReady.emit(WebAppLoadingResult.Done(null))
        }
        ailtnSendLogsHandler.sendEventPayload()
    }

    /**
     * Called from web page JS after the AILTN events have finished uploading
     */
    @JavascriptInterface
    fun ailtnUploadComplete(txnId: String?) {
        logger.i("The AILTN event upload has completed")
        // The failure path passes null to the same handler, so a null txnId from the page reaches
        // the handler the same way a failed upload does.
        ailtnSendLogsHandler.handlePayloadResponse(txnId)
    }

    /**
     * Called from web page JS if an error occurs uploading events
     */
    @JavascriptInterface
    fun ailtnUploadFailed(error: String?) {
        logger.e("Error uploading AILTN events: ${error ?: "Unknown"}")
        ailtnSendLogsHandler.handlePayloadResponse(null)
    }

    /**
     * Get the list of device attributes as a JSON string, together with the native load time
     * and the connection type. If the device attributes cannot be read, an empty object is used.
     */
    @JavascriptInterface
    fun deviceAttributes(): String = try {
        // If no device attributes are available, this logs a warning.
        when (userManager.user) {
            /*
                Normally we can use the deviceAttributes static for any LoggedIn user.
             */
            is User.LoggedIn -> (deviceAttributes ?: JSONObject().also {
                // Reached when the companion value is null, which happens when the analytics SDK
                // returned no attributes for a logged-in user.
                logger.w("deviceAttributes: No device attributes found")
            })
            /*
                Device attributes are not available for a guest user.
             */
            is User.Guest -> JSONObject()
        }
    } catch (t: Throwable) {
        // Any error falls back to an empty object, and the two puts below still run, so the page
        // always gets at least {"nativeLoadTime":-1,"connectionType":"Wifi"} style content. For a
        // logged-in user the puts write into the shared companion object itself.
        logger.e("deviceAttributes: Could not get device attributes", t)
        JSONObject()
    }
        .put("nativeLoadTime", nativeLoadTime)
        .put(
            "connectionType",
            when (networkConnectivity.getConnection()) {
                // The when is exhaustive, so adding a Connection value requires a label here;
                // these strings are what the page receives.
                NetworkConnectivity.Connection.Unknown -> "Unknown"
                NetworkConnectivity.Connection.NoConnection -> "No connection"
                NetworkConnectivity.Connection.WiFi -> "Wifi"
                NetworkConnectivity.Connection.Cellular -> "Cellular"
                NetworkConnectivity.Connection.Ethernet -> "Ethernet"
            }
        )
        .toString()

    /**
     * Gets the FeatureStore features as a JSON string
     */
    @JavascriptInterface
    fun clientFeatures(): String = try {
        // Encodes the feature map with the shared mapper; any failure is logged at info level and
        // the page receives "{}".
        AppServices.features.toFeatureMap().let {
            mapper.encodeToString(it)
        }
    } catch (e: Throwable) {
        logger.i("Error encoding features", e)
        "{}"
    }

    /**
     * Without this, a new page load would find the previous Done values and the awaits would
     * resume at once; it also lets bootStrapComplete record fresh JSON.
     */
    override suspend fun reset() {
        webAppBootstrap.emit(WebAppLoadingResult.Waiting)
        webAppPageLoad.emit(WebAppLoadingResult.Waiting)
        webAppVisuallyReady.emit(WebAppLoadingResult.Waiting)
    }

    override suspend fun awaitBootstrapped(): String? {
        var jsonData: String? = null
        withContext(BackgroundScope.coroutineContext) {
            // The cache result picks the path: Remembered returns cached JSON at once,
            // ShouldRemember waits on the bridge.
            val memoryLookupResult = GlobalServices.networkCacheManager.get()
            when (memoryLookupResult) {
                // If there is native nav JSON, return it.
                is NavigationMemoryResult.Remembered -> {
                    // Marks bootstrap Done with the cached JSON, so a later webAppBootstrapDone
                    // from the page does not change the stored result.
                    bootStrapComplete(memoryLookupResult.nativeNavJson)
                    jsonData = memoryLookupResult.nativeNavJson
                }
                // If there is no native nav JSON, wait for it to come through to await work done.
                NavigationMemoryResult.ShouldRemember -> {
                    logger.i("The navigation memory does not contain native nav JSON for the current URL. Waiting for the JSON to be sent through webappBootstrap.")
                    // Wait for webappBootstrap, but only for a set amount of time.
                    jsonData = withTimeoutOrNull(NAVIGATION_BOOTSTRAP_TIMEOUT) {
                        // Suspends until a value passes bootstrapCheck; the result is then read
                        // from the flow's current value, not from the matched item.
                        webAppBootstrap.first {
                            bootstrapCheck(it)
                        }
                        // Do not unwrap the JSON blob here. Instead, return it so that
                        // work handle may implement it however it wants.
                        webAppBootstrap.value.result
                    }
                    // A null also appears when the Done result itself carried null JSON, and both
                    // cases take this branch.
                    if (jsonData == null) {
                        logger.i("awaitBootstrap timed out while waiting for JSON, so a null value will remembered in the navigation memory. Native nav UI will not be created and a single WebView experience will be used until the JSON is sent without timing out.")
                    } else {
                        logger.i("awaitBootstrap received native nav JSON and remembered it in the navigation memory.")
                    }

                }
            }
        }
        // jsonData is set inside withContext, which completes before this return, so the caller
        // sees the final value.
        return jsonData
    }

    override suspend fun awaitVisuallyReady() {
        // Suspends with no timeout until a value passes visuallyReadyCheck.
        webAppVisuallyReady.first { visuallyReadyCheck(it) }
    }

    override suspend fun awaitJSReady() {
        // Suspends with no timeout until a value passes pageLoadCheck, which follows
        // webAppPageLoadDone.
        webAppPageLoad.first { pageLoadCheck(it) }
    }

    companion object {
        /**
         * Starts as an empty object rather than null, so before setDeviceAttributes runs a
         * logged-in user gets an empty object and no warning.
         */
        private var deviceAttributes: JSONObject? = JSONObject()

        fun setDeviceAttributes(user: User) {
            deviceAttributes = when (user) {
                is User.LoggedIn -> {
                    // Null when the SDK returns no attributes, which sends deviceAttributes into
                    // its warning branch.
                    SalesforceAnalyticsManager.getDeviceAppAttributes()?.toJson()
                }
                is User.Guest -> JSONObject()
            }
        }
    }

}
