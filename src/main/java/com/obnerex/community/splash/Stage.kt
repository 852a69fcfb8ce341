package com.obnerex.community.splash

import androidx.annotation.StringRes
import com.obnerex.community.webview.WebkitManager

/**
 * The steps of the splash, in the order they come while the site loads.
 */
sealed class Stage {
    object Start : Stage()
    object Loading : Stage()
    object LoadingPhase1 : Stage()
    object LoadingPhase2 : Stage()
    object LoadingPhase3 : Stage()
    object LoadingPhase4 : Stage()
    object LastTryLoading : Stage()

    sealed class Success : Stage() {
        object JavaScriptCallbackInvoked : Success()
    }

    /**
     * Errors are ranked: one ranked below an error already seen is not reported. Any error ranks
     * above none (null).
     */
    sealed class Error(private val rank: Int) : Stage(), Comparable<Error?> {
        object LoadingTimedOut : Error(0)
        object SurfaceApiDisabled : Error(1)
        object NetworkConnectivityLost : Error(2)
        object PrecheckFailed : Error(3)
        data class TestConnectionError(@StringRes val messageResId: Int) : Error(4)
        data class WebkitVersionTooLow(val invalidVersion: WebkitManager.Version.Invalid) : Error(5)

        override fun compareTo(other: Error?): Int = if (other == null) 1 else rank.compareTo(other.rank)
    }
}
