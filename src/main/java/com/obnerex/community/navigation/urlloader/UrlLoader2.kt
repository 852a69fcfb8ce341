package com.obnerex.community.navigation.urlloader

import java.net.URI

/**
 * Loads a tab's page, by [LoadUrlMode], and opens records in it.
 */
interface UrlLoader2 {
    suspend fun loadUrl(mode: LoadUrlMode): LoadUrlResult

    suspend fun openRecord(pageRef: String, startPage: URI): OpenRecordResult

    suspend fun reset()
}

/**
 * Which URL a load targets: the tab's own location ([Location] once, [ForceLocation] again), its
 * location when the WebView has left it ([Home]), a given URL ([Force]), or the location through a
 * frontdoor URL ([Frontdoor]).
 */
sealed class LoadUrlMode {
    object Home : LoadUrlMode()
    object Location : LoadUrlMode()
    object ForceLocation : LoadUrlMode()
    class Force(val url: URI) : LoadUrlMode()
    object Frontdoor : LoadUrlMode()
}

sealed class LoadUrlResult {
    sealed class UrlNotLoaded : LoadUrlResult() {
        object NotLoaded : UrlNotLoaded()
        object Loading : UrlNotLoaded()
    }

    /**
     * The page needs a logged-in user.
     */
    object AuthRequired : LoadUrlResult()

    /**
     * The page bootstrapped, sending its native navigation JSON (null when it sent none in time).
     */
    class LoadedUrl(val nativeNavigationJson: String?) : LoadUrlResult()
}

sealed class OpenRecordResult {
    sealed class RecordNotOpened : OpenRecordResult() {
        object NotOpened : RecordNotOpened()
        object Opening : RecordNotOpened()
    }

    object AuthRequired : OpenRecordResult()
    class Error(val throwable: Throwable) : OpenRecordResult()
    object RecordOpened : OpenRecordResult()
}
