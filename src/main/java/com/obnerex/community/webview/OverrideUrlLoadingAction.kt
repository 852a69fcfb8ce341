package com.obnerex.community.webview

import com.obnerex.community.uri.Location2
import com.obnerex.community.uri.MatchLocation2
import com.salesforce.androidsdk.util.AuthConfigUtil

/**
 * What the WebView client does with a URL the page is about to open.
 */
sealed class OverrideUrlLoadingAction {
    class ShowLocation(val location: Location2) : OverrideUrlLoadingAction()
    object ShowErrorToast : OverrideUrlLoadingAction()
}

/**
 * Classes this URL with [MatchLocation2]; a null or malformed URL gives [OverrideUrlLoadingAction.ShowErrorToast].
 */
fun String?.getOverrideUrlLoadingAction(authConfig: AuthConfigUtil.MyDomainAuthConfig?): OverrideUrlLoadingAction =
    try {
        this?.let { OverrideUrlLoadingAction.ShowLocation(MatchLocation2.matchLocation(it, authConfig)) }
            ?: OverrideUrlLoadingAction.ShowErrorToast
    } catch (e: Exception) {
        OverrideUrlLoadingAction.ShowErrorToast
    }
