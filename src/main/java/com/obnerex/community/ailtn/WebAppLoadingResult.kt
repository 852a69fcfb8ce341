package com.obnerex.community.ailtn

/**
 * How long awaitBootstrapped waits for the page to send its native navigation JSON.
 */
const val NAVIGATION_BOOTSTRAP_TIMEOUT: Long = 10_000L

/**
 * The state of one loading signal from the page: waiting for it, or done with what it carried.
 */
sealed class WebAppLoadingResult {
    open val result: String? get() = null

    object Waiting : WebAppLoadingResult()

    data class Done(override val result: String?) : WebAppLoadingResult()
}

fun bootstrapCheck(result: WebAppLoadingResult): Boolean = result is WebAppLoadingResult.Done

fun pageLoadCheck(result: WebAppLoadingResult): Boolean = result is WebAppLoadingResult.Done

fun visuallyReadyCheck(result: WebAppLoadingResult): Boolean = result is WebAppLoadingResult.Done
