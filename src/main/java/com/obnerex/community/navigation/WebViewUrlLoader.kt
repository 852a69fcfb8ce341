package com.obnerex.community.navigation

import android.webkit.WebView
import com.obnerex.community.navigation.urlloader.LoadUrlResult
import com.obnerex.community.navigation.urlloader.OpenRecordResult
import com.obnerex.community.scopes.BackgroundScope
import com.obnerex.community.uri.urlloader.AuthRequiredCallback
import java.net.URI
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext

/**
 * Loads URLs into a WebView and waits for the page: its bootstrap through [urlLoaderCallback], or
 * a sign that it needs a logged-in user through the [AuthRequiredCallback].
 */
class WebViewUrlLoader(
    private val webView: WebView,
    private val urlLoaderCallback: UrlLoaderCallback,
    private val authRequiredCallback: AuthRequiredCallback
) {

    suspend fun loadUrl(url: URI, authRequiredCallback: AuthRequiredCallback): LoadUrlResult {
        urlLoaderCallback.reset()
        withContext(Dispatchers.Main) { webView.loadUrl(url.toString()) }
        // Both waits run outside the caller's job, so the one that loses is cancelled at once.
        val bootstrapped = BackgroundScope.async { urlLoaderCallback.awaitBootstrapped() }
        val authRequired = BackgroundScope.async { authRequiredCallback.awaitIsAuthRequired() }
        return try {
            select<LoadUrlResult> {
                bootstrapped.onAwait { LoadUrlResult.LoadedUrl(it) }
                authRequired.onAwait { LoadUrlResult.AuthRequired }
            }
        } finally {
            bootstrapped.cancel()
            authRequired.cancel()
        }
    }

    /**
     * Opens the record [pageRef] (a path, or a URL) of the community at [location].
     */
    suspend fun openRecord(
        pageRef: String,
        onLoadingState: (LoadUrlResult) -> Unit,
        location: URI
    ): OpenRecordResult = try {
        val result = loadUrl(location.resolve(pageRef), authRequiredCallback)
        onLoadingState(result)
        when (result) {
            is LoadUrlResult.AuthRequired -> OpenRecordResult.AuthRequired
            is LoadUrlResult.LoadedUrl -> OpenRecordResult.RecordOpened
            else -> OpenRecordResult.RecordNotOpened.NotOpened
        }
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        OpenRecordResult.Error(e)
    }
}
