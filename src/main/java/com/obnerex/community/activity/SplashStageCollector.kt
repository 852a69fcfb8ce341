/*
 * Turns one splash Stage into changes to the webview activity's splash screen, its anchored bar
 * and the UX check bar, and records the matching start, mark and end markers. A shared Ref holding
 * the highest error seen so far carries state between stages. Start clears it, each accepted error
 * raises it, and the JavaScript-callback success reads it to decide whether to replace an earlier
 * error message with a success notice. Some error stages end by throwing ShouldRetryException or
 * StopStagesException to the caller of invoke. invoke suspends while it delays or waits on the
 * check bar.
 */
package com.obnerex.community.activity

import com.obnerex.community.R
import com.obnerex.community.errorcheck.UxCheckSnackbar
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.StartMode
import com.obnerex.community.splash.AnchoredSnackbar
import com.obnerex.community.splash.Stage
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

// Handles a single splash stage: updates the splash, the anchored bar and the UX check bar,
// and records the matching markers.
internal class SplashStageCollector(
    private val stage: Stage,
    private val highestErrorSeen: Ref.ObjectRef<Stage.Error?>,
    private val activity: CommunitiesWebviewActivity,
    private val anchoredBar: AnchoredSnackbar,
    private val uxCheckBar: UxCheckSnackbar
) {

    suspend operator fun invoke() {
                when (stage) {
                    Stage.Start -> {
                        // Clearing the shared reference means an error recorded in an earlier run
                        // can no longer hide lower-ranked errors or trigger the success notice
                        // after the next success.
                        highestErrorSeen.element = null
                    }
                    Stage.Loading -> {
                        activity.mark(GlobalMarker.CommunitySplashShown) { }
                        // IfNotStarted keeps the SplashLoad timing from being restarted if Loading
                        // arrives again. The timing is ended on success or on the timeout and
                        // API-disabled errors.
                        activity.start(GlobalMarker.SplashLoad, StartMode.IfNotStarted)
                        activity.showSplash()

                    }
                    // The four loading phases differ only in their label, except that phase 3 also
                    // refreshes the origin tab. showIfNotShown lets consecutive phases reuse a bar
                    // that is already visible.
                    Stage.LoadingPhase1 -> {
                        anchoredBar.updateText(R.string.splash_loading_label_delay_1)
                        anchoredBar.showIfNotShown()
                        anchoredBar.showLoadingIndicator()
                    }
                    Stage.LoadingPhase2 -> {
                        anchoredBar.updateText(R.string.splash_loading_label_delay_2)
                        anchoredBar.showIfNotShown()
                        anchoredBar.showLoadingIndicator()
                    }
                    Stage.LoadingPhase3 -> {
                        activity.nativeNavigationManager.refreshOriginTabOnlyIfFinished()
                        anchoredBar.updateText(R.string.splash_loading_label_delay_3)
                        anchoredBar.showIfNotShown()
                        anchoredBar.showLoadingIndicator()
                    }
                    Stage.LoadingPhase4 -> {
                        anchoredBar.updateText(R.string.splash_loading_label_delay_4)
                        anchoredBar.showIfNotShown()
                        anchoredBar.showLoadingIndicator()
                    }
                    Stage.LastTryLoading -> {
                        // The last try replaces the loading indicator with a retry button.
                        // Pressing it recreates the activity, so the whole stage sequence starts
                        // over.
                        anchoredBar.showActionButton(
                                R.string.splash_retry_button_title,
                                R.string.splash_loading_label_delay_5
                        ) {
                            activity.recreate()
                        }
                        anchoredBar.showIfNotShown()
                    }
                    Stage.Success.JavaScriptCallbackInvoked -> {
                        activity.mark(GlobalMarker.CommunityJavaScriptCallbackInvoked)

                        anchoredBar.dismiss()
                        activity.mark(GlobalMarker.CommunitySplashHidden)

                        // Both the splash-load timing and the cold-start timing end here, at the
                        // first point where content is shown.
                        activity.end(GlobalMarker.SplashLoad) { }
                        activity.end(GlobalMarker.AppColdStart) { }

                        activity.showContent()

                        // For a completed constellation of JavaScript callback errors, those we dismiss by the callback,
                        // we will now dismiss them and inform the user about it.
                        when (val element = highestErrorSeen.element) {
                            null -> {
                                // do nothing, no previous errors reported
                            }
                            else -> {
                                // Only errors accepted by isDismissableByJavaScriptCallback are
                                // followed by the success notice. Any other recorded error leaves
                                // its message as it is.
                                if (isDismissableByJavaScriptCallback(element)) {
                                    // dismiss the previous UxCheckBar
                                    uxCheckBar.awaitDismiss()

                                    // The old bar is fully dismissed before this pause, so the
                                    // success text appears as a separate bar and not as an
                                    // in-place change.
                                    delay(500)

                                    uxCheckBar.setModeSuccess(activity.getString(R.string.ux_check_community_loaded))
                                    uxCheckBar.setDuration(0)
                                    uxCheckBar.awaitShow()
                                }
                            }
                        }
                    }
                    is Stage.Error -> {
                        // An error ranked below the one already recorded is ignored entirely. The
                        // ordering comes from Stage.Error's comparison with the nullable recorded
                        // value.
                        if (stage >= highestErrorSeen.element) {
                            // Recording the error before handling it means a later, lower-ranked
                            // error cannot override this one's UI.
                            highestErrorSeen.element = stage // remember the highest reported error for later success
                            when (stage) {
                                Stage.Error.LoadingTimedOut -> {
                                    activity.markWarn(GlobalMarker.CommunityLoadedAfterTimeout)
                                    activity.end(GlobalMarker.SplashLoad) { }

                                    anchoredBar.dismiss()
                                    activity.showContent()
                                    delay(1000)
                                    val message = activity.getString(R.string.ux_problem_community_not_loaded)
                                    uxCheckBar.setModeMessage(message)

                                    // The message is handed to awaitRestart instead of being shown
                                    // with awaitShow. Once awaitRestart returns,
                                    // ShouldRetryException signals the caller to retry.
                                    awaitRestart(
                                            uxCheckBar = uxCheckBar,
                                            context = activity
                                    )
                                    throw ShouldRetryException()
                                }
                                Stage.Error.SurfaceApiDisabled -> {
                                    activity.markWarn(GlobalMarker.CommunitySplashHiddenSurfaceApiDisabled)
                                    activity.end(GlobalMarker.SplashLoad) { }

                                    anchoredBar.dismiss()
                                    activity.showContent()
                                    delay(1000)
                                    val message = activity.getString(R.string.ux_problem_api_access_disabled)
                                    uxCheckBar.setModeMessage(message)
                                    // Unlike the timeout branch, this branch shows the message and
                                    // returns without throwing, so later stages are still handled.
                                    uxCheckBar.awaitShow()
                                }
                                Stage.Error.NetworkConnectivityLost -> {
                                    // Losing connectivity puts the splash back with a retry button
                                    // that recreates the activity. No exception is thrown, so a
                                    // later stage can still take over.
                                    activity.showSplash()
                                    anchoredBar.showIfNotShown()
                                    anchoredBar.showActionButton(
                                            R.string.splash_retry_button_title,
                                            R.string.splash_device_offline
                                    ) {
                                        activity.recreate()
                                    }
                                }
                                Stage.Error.PrecheckFailed -> {
                                    activity.showSplash()
                                    anchoredBar.showIfNotShown()
                                    anchoredBar.showActionButton(
                                            R.string.splash_retry_button_title,
                                            R.string.splash_please_retry_label
                                    ) {
                                        activity.recreate()
                                    }
                                    // Throwing after the retry button is set up tells the caller
                                    // to stop handling further stages, leaving the button as the
                                    // only way forward.
                                    throw StopStagesException()
                                }
                                is Stage.Error.WebkitVersionTooLow -> {
                                    activity.markWarn(GlobalMarker.CommunityWebkitUpgradeShown)
                                    anchoredBar.dismiss()
                                    // The invalid version is stored in the view model before the
                                    // invalid-WebKit screen is shown.
                                    activity.viewModel.invalidWebkitVersion.value = stage.invalidVersion
                                    activity.showInvalidWebKit()
                                    throw StopStagesException()
                                }
                                is Stage.Error.TestConnectionError -> {
                                    activity.showSplash()
                                    anchoredBar.showIfNotShown()
                                    // The error's message text is set from the callback given to
                                    // hideLoadingIndicator, not directly.
                                    anchoredBar.hideLoadingIndicator {
                                        anchoredBar.updateText(stage.messageResId)
                                    }
                                    // Like the precheck failure, this branch stops stage
                                    // processing, leaving the splash with the error text.
                                    throw StopStagesException()
                                }
                            }
                        }
                    }
                }
    }
}
