package com.obnerex.community.bridge

import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.app.GlobalServices

internal suspend fun BridgeJsInterfaceOnActionOk3(act: CommunitiesWebviewActivity) {
    GlobalServices.userManager.login(act)
}
