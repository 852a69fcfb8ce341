package com.obnerex.community.webview

import android.content.Intent
import com.obnerex.community.activity.CommunityFileChooser

/**
 * The login WebView's chrome client; the login activity hands it the camera permission's answer
 * and the chosen file.
 */
class CommunityAuthWebChromeClient(fileChooser: CommunityFileChooser) : CommunityWebChromeClient(fileChooser) {

    fun handlePermissionsResult(requestCode: Int, grantResults: IntArray) {
        fileChooserManager.handlePermissionsResult(requestCode, grantResults)
    }

    fun onImageFileSelected(resultCode: Int, intent: Intent?) {
        fileChooserManager.onImageFileSelected(resultCode, intent)
    }
}
