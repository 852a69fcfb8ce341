package com.obnerex.community.downloads

import android.view.View
import com.google.android.material.snackbar.Snackbar
import com.obnerex.community.R

/**
 * Tells the user that a download has started; the system shows its progress.
 */
fun notifyDownloadStarted(view: View) {
    Snackbar.make(view, R.string.download_started, Snackbar.LENGTH_LONG).show()
}
