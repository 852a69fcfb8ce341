package com.obnerex.community.activity

import androidx.annotation.MainThread
import com.obnerex.community.downloads.notifyDownloadStarted

/**
 * Notifies the user when a download has started.
 *
 * @return A callback receiving whether a download has started
 */
@MainThread
internal fun CommunitiesWebviewActivity.onDownloadStateChanged(): (Boolean) -> Unit = { hasStarted ->
    if (hasStarted) {
        // Only a started download is announced; a false value does nothing.
        notifyDownloadStarted(binding.coordinator)
    }
}
