package com.obnerex.community.webview

import com.obnerex.community.managers.CommunityFileChooserManager

/**
 * A chrome client that serves the page's file inputs through [fileChooserManager].
 */
interface FileChooserProvider {
    val fileChooserManager: CommunityFileChooserManager
}
