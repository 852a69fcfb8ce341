package com.obnerex.community.bridge

import android.webkit.JavascriptInterface
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.interfaces.JsInterface
import kotlinx.coroutines.launch

/**
 * Takes the [Action]s the page sends: log in, open a URI outside the community, open a record in
 * the overflow tab, toggle full screen, or reload the tabs.
 */
class BridgeJsInterface(private val activity: CommunitiesWebviewActivity) : JsInterface {
    override val jsName: String = "_NativeBridge"

    /**
     * Answers {"ok":true} when the action is taken, {"ok":false} for one that is not known.
     */
    @JavascriptInterface
    fun onAction(json: String?): String {
        val action = Action.parse(json)
        if (action == null) {
            GlobalServices.logger.w("The page sent an unknown bridge action: $json")
            return """{"ok":false}"""
        }
        activity.launch {
            when (action) {
                Action.Login -> onLoginAction(activity)
                is Action.NavigateToExternalUri -> onNavigateToExternalUriAction(activity, action)
                is Action.OpenRecord -> activity.nativeNavigationManager.tabNavigator2.openRecord(activity, action.pageRef)
                Action.ToggleFullScreen -> activity.nativeNavigationManager.tabNavigator2.toggleFullScreen(activity)
                Action.ReloadTabs -> activity.fragmentContainer.reloadCommunityTabs()
            }
        }
        return """{"ok":true}"""
    }
}
