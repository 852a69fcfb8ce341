package com.obnerex.community.bridge

import com.obnerex.community.activity.CommunitiesWebviewActivity

internal suspend fun BridgeJsInterfaceOnActionOk4(act: CommunitiesWebviewActivity, action: Action) {
    act.nativeNavigationManager.show(act, (action as Action.NavigateToExternalUri).uri)
}
