/*
 * Loads pages and opens records through a WebViewUrlLoader, with each wait capped by
 * awaitLoadedTimeoutMs and its outcome reported through the TabLoadStarted marker. The public
 * loadUrl picks a target from the mode and the last recorded state, then calls the private
 * loadUrl, which runs inside withMarkers like openRecord does. Each step returns a result paired
 * with event attributes, and withMarkers ends the marker as an error when those attributes are an
 * error. Two state flows hold the latest load and open results, and reset returns both to their
 * initial not-loaded states.
 */
package com.obnerex.community.navigation.urlloader

import com.obnerex.community.activity.SPLASH_TIMING
import com.obnerex.community.ailtn.AiltnEventAttributes
import com.obnerex.community.ailtn.buildErrorEvent
import com.obnerex.community.ailtn.buildEventAttr
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.navigation.FrontDoorManager
import com.obnerex.community.navigation.UrlLoaderCallback
import com.obnerex.community.navigation.WebViewUrlLoader
import com.obnerex.community.scopes.AppScope
import com.obnerex.community.uri.urlloader.AuthRequiredCallback
import com.obnerex.community.uri.withoutQueryParams
import java.net.URI
import java.util.concurrent.TimeoutException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow

class UrlLoader2Impl(
    private val getCurrentUrl: () -> URI?,
    private val location: URI?,
    private val frontDoorManager: FrontDoorManager,
    private val markerScope: MarkerScope<GlobalMarker>,
    private val webViewUrlLoader: WebViewUrlLoader,
    private val authRequiredCallback: AuthRequiredCallback,
    private val urlLoaderCallback: UrlLoaderCallback,
    private val awaitLoadedTimeoutMs: Long = SPLASH_TIMING.cumulativeTimeoutMs
) : UrlLoader2, MarkerScope<GlobalMarker> by markerScope {

    /**
     * Latest load state, read by the public loadUrl to decide whether to load at all; set to
     * Loading before the WebView is awaited so that overlapping calls see it.
     */
    private val loadUrlResult =
        MutableStateFlow<LoadUrlResult>(LoadUrlResult.UrlNotLoaded.NotLoaded)

    private val openRecordResult =
        MutableStateFlow<OpenRecordResult>(OpenRecordResult.RecordNotOpened.NotOpened)

    internal fun loadedUrl(): LoadUrlResult = loadUrlResult.value

    /**
     * Loading and AuthRequired are returned unchanged for every mode, so no new load starts while
     * one is running or after auth was requested until reset; whatever this returns is written
     * back into loadUrlResult.
     */
    override suspend fun loadUrl(mode: LoadUrlMode) =
        when (val current = loadUrlResult.value) {
            is LoadUrlResult.UrlNotLoaded.Loading -> LoadUrlResult.UrlNotLoaded.Loading
            is LoadUrlResult.AuthRequired -> LoadUrlResult.AuthRequired
            else -> when (mode) {
                is LoadUrlMode.Frontdoor ->
                    location?.let { loadUrl(frontDoorManager.frontDoorIfNeeded(it)) }
                        ?: LoadUrlResult.UrlNotLoaded.NotLoaded

                is LoadUrlMode.Force -> loadUrl(mode.url)
                // Location loads only once: it loads location when nothing has been loaded yet and
                // otherwise keeps the current state; with a null location the current state is
                // kept as it is.
                LoadUrlMode.Location -> when {
                    location == null -> when {
                        current is LoadUrlResult.UrlNotLoaded.NotLoaded -> LoadUrlResult.UrlNotLoaded.NotLoaded
                        else -> current
                    }

                    current is LoadUrlResult.UrlNotLoaded.NotLoaded -> loadUrl(location)

                    else -> current
                }

                // Unlike Location, this reloads location even after an earlier successful load,
                // and yields NotLoaded when location is null.
                LoadUrlMode.ForceLocation ->
                    location?.let { loadUrl(it) }
                        ?: LoadUrlResult.UrlNotLoaded.NotLoaded

                LoadUrlMode.Home -> when {
                    current is LoadUrlResult.AuthRequired -> LoadUrlResult.AuthRequired
                    // Already at home after a load: nothing loads and the loaded state is kept.
                    current !is LoadUrlResult.UrlNotLoaded.NotLoaded && isCurrentUrlHome() -> current
                    else -> location?.let { loadUrl(it) }
                        ?: LoadUrlResult.UrlNotLoaded.NotLoaded
                }
            }
        }.also {
            loadUrlResult.value = it
        }

    /**
     * Every Throwable, including the timeout from withTimeout, turns into NotLoaded paired with
     * exception attributes, which withMarkers then reports as an error.
     */
    private suspend fun loadUrl(url: URI): LoadUrlResult =
        withMarkers {
            loadUrlResult.value = LoadUrlResult.UrlNotLoaded.Loading
            val result = try {
                withTimeout(awaitLoadedTimeoutMs) {
                    webViewUrlLoader.loadUrl(url, authRequiredCallback)
                }
            } catch (e: Throwable) {
                return@withMarkers LoadUrlResult.UrlNotLoaded.NotLoaded to buildEventAttributes(
                    LoadingEvent.ExceptionEvent(e)
                )
            }
            // AuthRequired is paired with error attributes, while every other loader result,
            // including a not-loaded one, is paired with success attributes.
            when (result) {
                is LoadUrlResult.AuthRequired -> result to buildEventAttributes(LoadingEvent.AuthRequiredEvent)
                else -> result to buildEventAttributes(LoadingEvent.SuccessEvent)
            }
        }

    /**
     * eventData is assigned either inside the timeout block or in the catch, so the non-null
     * assertions at the end always find a value once the try completes normally or through the
     * catch.
     */
    override suspend fun openRecord(pageRef: String, startPage: URI) =
        withMarkers {
            var eventData: Pair<OpenRecordResult, AiltnEventAttributes>? = null
            openRecordResult.value = OpenRecordResult.RecordNotOpened.Opening
            try {
                withTimeout(awaitLoadedTimeoutMs) {
                    eventData = when (
                        val openResult = webViewUrlLoader.openRecord(
                            pageRef = pageRef,
                            onLoadingState = { /* Not used */ },
                            location = startPage
                        )
                    ) {
                        is OpenRecordResult.AuthRequired -> OpenRecordResult.AuthRequired to buildEventAttributes(
                            LoadingEvent.AuthRequiredEvent
                        )
                        is OpenRecordResult.Error -> OpenRecordResult.Error(openResult.throwable) to buildEventAttributes(
                            LoadingEvent.ExceptionEvent(openResult.throwable)
                        )
                        is OpenRecordResult.RecordOpened -> OpenRecordResult.RecordOpened to buildEventAttributes(
                            LoadingEvent.SuccessEvent
                        )
                        // A loader that comes back still opening or not opened is recorded as
                        // NotOpened, with an error event whose message is phrased as a timeout.
                        OpenRecordResult.RecordNotOpened.Opening,
                        OpenRecordResult.RecordNotOpened.NotOpened -> OpenRecordResult.RecordNotOpened.NotOpened to buildEventAttributes(
                            LoadingEvent.ExceptionEvent(TimeoutException("Open Record Timeout out after ${awaitLoadedTimeoutMs}ms"))
                        )
                    }
                }
            } catch (timeoutException: Throwable) {
                eventData =
                    OpenRecordResult.RecordNotOpened.NotOpened to buildEventAttributes(
                        LoadingEvent.ExceptionEvent(timeoutException)
                    )
            }
            // Publishes only the result; the attributes are handed to withMarkers for marker
            // reporting.
            openRecordResult.value = eventData!!.first
            eventData!!
        }

    /**
     * Clears both results so that the next Location or Home load starts from NotLoaded, and then
     * resets the shared callback as well.
     */
    override suspend fun reset() {
        GlobalMarker.UrlLoaderReset.mark()
        loadUrlResult.value = LoadUrlResult.UrlNotLoaded.NotLoaded
        openRecordResult.value = OpenRecordResult.RecordNotOpened.NotOpened
        urlLoaderCallback.reset()
    }

    /**
     * The ObjectRef keeps the block's pair reachable from the catch and after the try; an error
     * pair ends the marker with its attributes as JSON, while a success pair leaves the marker
     * open; only the first element is returned.
     */
    private suspend fun <R> withMarkers(block: suspend () -> Pair<R, AiltnEventAttributes>): R =
        Ref.ObjectRef<Pair<R, AiltnEventAttributes>>().run {
            try {
                GlobalMarker.TabLoadStarted.start()
                element = block()
            } catch (e: Throwable) {
                if (element?.second?.isError() == true) {
                    GlobalMarker.TabLoadStarted.endError { element?.let { attributes(it.second.toJson()) } }
                }
                throw e
            }
            if (element?.second?.isError() == true) {
                GlobalMarker.TabLoadStarted.endError { element?.let { attributes(it.second.toJson()) } }
            }
            element!!.first
        }

    /**
     * Reads the WebView's URL on the AppScope context and compares both URLs without query params,
     * so two null URLs also count as home.
     */
    private suspend fun isCurrentUrlHome(): Boolean =
        withContext(AppScope.coroutineContext) {
            getCurrentUrl()?.withoutQueryParams == location?.withoutQueryParams
        }

    /**
     * Authentication and exception events become error attributes, the exception one carrying the
     * throwable's message, which may be null; success builds plain attributes.
     */
    private fun buildEventAttributes(event: LoadingEvent) = when (event) {
        is LoadingEvent.AuthRequiredEvent -> GlobalServices.userManager.buildErrorEvent(
            message = "Authentication Required"
        )
        is LoadingEvent.ExceptionEvent -> GlobalServices.userManager.buildErrorEvent(
            message = event.t.message
        )
        is LoadingEvent.SuccessEvent -> GlobalServices.userManager.buildEventAttr()
    }

    /**
     * Outcome kinds that buildEventAttributes maps to analytics attributes.
     */
    private sealed class LoadingEvent {
        object SuccessEvent : LoadingEvent()
        object AuthRequiredEvent : LoadingEvent()
        class ExceptionEvent(val t: Throwable) : LoadingEvent()
    }
}
