package com.obnerex.community.activity

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.google.android.material.snackbar.Snackbar
import com.obnerex.community.R
import com.obnerex.community.activity.model.Experience
import com.obnerex.community.ailtn.NetworkConnectivity
import com.obnerex.community.errorcheck.UxCheckSnackbar
import com.obnerex.community.service.AppServices
import com.obnerex.community.splash.AnchoredSnackbar
import com.obnerex.community.splash.Stage
import com.obnerex.community.splash.Timing
import com.obnerex.community.webview.WebkitManager
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.retry
import kotlinx.coroutines.flow.transform
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The splash's waits: texts after 3, 6, 10 and 15 seconds, the last try after 20 and the time out
 * after 30.
 */
val SPLASH_TIMING: Timing = Timing(
    loadingPhase1Ms = 3_000L,
    loadingPhase2Ms = 3_000L,
    loadingPhase3Ms = 4_000L,
    loadingPhase4Ms = 5_000L,
    lastTryLoadingMs = 5_000L,
    timeoutMs = 10_000L
)

private const val CONNECTIVITY_POLL_MS = 1_000L

/**
 * Thrown by a stage to run the splash again from the start.
 */
internal class ShouldRetryException : Exception()

/**
 * Thrown by a stage to end the splash where it is.
 */
internal class StopStagesException : Exception()

/**
 * Runs the splash: its stages come on [splashTiming] until the first tab is visually ready, or an
 * error stage ends them.
 */
fun CommunitiesWebviewActivity.startSplash(splashTiming: Timing = SPLASH_TIMING): Job {
    val anchoredBar = AnchoredSnackbar(binding.coordinator)
    val uxCheckBar = UxCheckSnackbar(binding.coordinator)
    val highestErrorSeen = Ref.ObjectRef<Stage.Error?>()
    return splashStages(splashTiming)
        .transform<Stage, Unit> { stage -> SplashStageCollector(stage, highestErrorSeen, this@startSplash, anchoredBar, uxCheckBar)() }
        .retry { cause ->
            (cause is ShouldRetryException).also {
                if (it) {
                    showSplash()
                    reloadCommunity()
                }
            }
        }
        .catch { cause -> if (cause !is StopStagesException) throw cause }
        .launchIn(this)
}

/**
 * The stages of one run of the splash.
 */
private fun CommunitiesWebviewActivity.splashStages(timing: Timing): Flow<Stage> = channelFlow {
    send(Stage.Start)
    send(Stage.Loading)

    val timeline = launch {
        delay(timing.loadingPhase1Ms)
        send(Stage.LoadingPhase1)
        delay(timing.loadingPhase2Ms)
        send(Stage.LoadingPhase2)
        delay(timing.loadingPhase3Ms)
        send(Stage.LoadingPhase3)
        delay(timing.loadingPhase4Ms)
        send(Stage.LoadingPhase4)
        delay(timing.lastTryLoadingMs)
        send(Stage.LastTryLoading)
        delay(timing.timeoutMs)
        send(Stage.Error.LoadingTimedOut)
    }
    val checks = launch {
        launch {
            while (AppServices.networkConnectivity.getConnection() != NetworkConnectivity.Connection.NoConnection) {
                delay(CONNECTIVITY_POLL_MS)
            }
            timeline.cancel()
            send(Stage.Error.NetworkConnectivityLost)
        }
        launch {
            if (!viewModel.isPreloadCheckSuccessful.awaitValue()) {
                timeline.cancel()
                send(Stage.Error.PrecheckFailed)
            }
        }
        launch {
            val version = navigationPosition.first().engine.webkitManager.getVersion()
            if (version is WebkitManager.Version.Invalid) {
                timeline.cancel()
                send(Stage.Error.WebkitVersionTooLow(version))
            }
        }
    }

    navigationPosition.first().awaitVisuallyReady()
    timeline.cancel()
    checks.cancel()
    send(Stage.Success.JavaScriptCallbackInvoked)
}

/**
 * Suspends until the LiveData holds a value (on the main thread).
 */
private suspend fun <T> LiveData<T>.awaitValue(): T = suspendCancellableCoroutine { continuation ->
    val observer = object : Observer<T> {
        override fun onChanged(t: T) {
            removeObserver(this)
            if (continuation.isActive) continuation.resume(t)
        }
    }
    observeForever(observer)
    continuation.invokeOnCancellation { removeObserver(observer) }
}

internal fun CommunitiesWebviewActivity.showSplash() {
    viewModel.experience.value = Experience.Splash
}

internal fun CommunitiesWebviewActivity.showContent() {
    viewModel.experience.value = Experience.SplashDismissed
}

internal fun CommunitiesWebviewActivity.showInvalidWebKit() {
    viewModel.experience.value = Experience.InvalidWebkit
}

/**
 * Shows the problem bar with a retry button and suspends until the user taps it.
 */
internal suspend fun awaitRestart(uxCheckBar: UxCheckSnackbar, context: Context) {
    val tapped = CompletableDeferred<Unit>()
    uxCheckBar.setDuration(Snackbar.LENGTH_INDEFINITE)
    uxCheckBar.setAction(context.getString(R.string.splash_retry_button_title)) { tapped.complete(Unit) }
    uxCheckBar.awaitShow()
    tapped.await()
}

/**
 * Errors that a later successful load clears: the load was only slow or the network came back.
 */
internal fun isDismissableByJavaScriptCallback(error: Stage.Error): Boolean =
    error == Stage.Error.LoadingTimedOut || error == Stage.Error.NetworkConnectivityLost
