/*
 * Decides, for each URL the WebView is about to navigate to, whether the WebView may load it or
 * the app handles it instead. The URL is classified once against the activity's auth config. A
 * marked instrumentation block for that action is launched separately, while the boolean result is
 * worked out right away from the same action. Most locations are passed to the activity's show and
 * the navigation is dropped. The front-door case blocks at once and then, in a coroutine on the
 * activity, acts on the login state: it starts a login, ignores the URL, logs the user out,
 * redirects, or loads the URL itself.
 */
package com.obnerex.community.webview

import android.webkit.WebView
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.faultcheck.AccessFaultManager
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.model.AuthState
import com.obnerex.community.scopes.AppScope
import com.obnerex.community.scopes.BackgroundScope
import com.obnerex.community.scopes.InstrumentationScope
import com.obnerex.community.service.CommunityUserManager
import com.obnerex.community.uri.Location2
import kotlinx.coroutines.launch

/**
 * The MarkerScope is delegated to the injected markerScope, which is what the unqualified mark
 * calls below resolve to.
 */
class OverrideUrlLoadingManager(
    private val activity: CommunitiesWebviewActivity,
    private val userManager: CommunityUserManager,
    markerScope: MarkerScope<GlobalMarker>
) : MarkerScope<GlobalMarker> by markerScope {

    /**
     * Returning true makes the WebView drop the navigation; returning false lets it load the URL
     * itself. [view] is the WebView that asked.
     */
    fun shouldOverrideUrlLoading(url: String?, view: WebView?): Boolean {
        // Computed once before the instrumentation launch, so the marker and the returned decision
        // always see the same action.
        val overrideUrlLoadingAction = url.getOverrideUrlLoadingAction(activity.authConfig)
        // Runs in its own coroutine, so the WebView's synchronous callback never waits on
        // instrumentation, and its timing relative to the handling below is not fixed.
        InstrumentationScope.launch {
            mark(GlobalMarker.CommunityOverrideUrlLoading) {
                overrideUrlLoadingBlock(action = overrideUrlLoadingAction, url = url)
            }
        }
        // Of all the location cases, only WithinApp returns false and lets the WebView load the
        // URL.
        return when (overrideUrlLoadingAction) {

            is OverrideUrlLoadingAction.ShowLocation -> when (val location = overrideUrlLoadingAction.location) {
                Location2.FrontDoor -> {
                    // Always overridden: the auth check below runs after this returns, and loads
                    // the URL into the WebView itself once it passes.
                    GlobalServices.logger.i("The community has been frontdoored")
                    activity.launch {
                        // The auth state is read when the coroutine runs, not when the URL
                        // arrived.
                        when (userManager.authState) {

                            AuthState.NotLoggedIn -> {
                                // A finishing activity gets no login flow and stays as it is.
                                if (!activity.isFinishing) {
                                    GlobalServices.logger.w(
                                        "No user was logged in. This URL likely requires a logged-in user. Starting login activity."
                                    )
                                    userManager.login(activity)

                                    // The comparison is against false, so a null value keeps the
                                    // activity open after login starts.
                                    if (activity.viewModel.shouldShowContent.value == false) {
                                        activity.finishAfterTransition()
                                    }
                                }
                            }

                            // Nothing more happens here, because the navigation was already
                            // dropped by returning true.
                            AuthState.LoggingOut -> {
                                GlobalServices.logger.w("The user is logging out. The frontdoor URL request will be ignored.")
                            }

                            AuthState.IsLoggedIn -> {
                                GlobalServices.logger.i("The user is logged in, so this frontdoor URL must be for a session refresh.")

                                mark(GlobalMarker.SessionRefreshMayStart, sessionRefreshMarkerBlock())

                                // Any throwable becomes ERROR, which matches neither NOACCESS nor
                                // FAIL, so a failing check falls through to the redirect or load
                                // branches rather than logging the user out.
                                val result = try {
                                    GlobalServices.accessFaultManager.performApiAccessCheck2()
                                } catch (e: Throwable) {
                                    AccessFaultManager.AccessResult.ERROR
                                }

                                if (result is AccessFaultManager.AccessResult.NOACCESS || result is AccessFaultManager.AccessResult.FAIL) {
                                    userManager.logout(activity)
                                } else if (url?.contains("/services/identity/mobileauthredirect") == true) {
                                    // The redirect is launched on BackgroundScope rather than in
                                    // the activity coroutine, and it receives this manager.
                                    BackgroundScope.launch { activity.mobileAuthRedirect(this@OverrideUrlLoadingManager) }
                                } else {
                                    // With a null url or view, nothing is loaded and the
                                    // front-door navigation simply ends.
                                    url?.let { view?.loadUrl(it) }
                                }
                            }
                        }
                    }
                    true
                }

                is Location2.Managed.Logout -> {
                    // The logout runs on AppScope, so the method returns true without waiting for
                    // it.
                    AppScope.launch {
                        GlobalServices.logger.i("The community has redirected to the logout URL. Logging out the user.")
                        userManager.logout(activity)
                    }
                    true
                }

                is Location2.Managed.External -> {
                    // External, ExternalBrowser, InAppBrowser and SharedCookie are all handled the
                    // same way here; show receives the location and the WebView keeps its current
                    // page.
                    activity.show(location)
                    true
                }

                is Location2.Managed.ExternalBrowser -> {
                    activity.show(location)
                    true
                }

                is Location2.Managed.InAppBrowser -> {
                    activity.show(location)
                    true
                }

                is Location2.Managed.WithinApp -> false

                is Location2.Managed.SharedCookie -> {
                    activity.show(location)
                    true
                }
            }

            // This branch only blocks the navigation and does nothing else in this method.
            OverrideUrlLoadingAction.ShowErrorToast -> true
        }
    }
}
