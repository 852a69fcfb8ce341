package com.obnerex.community.activity

import androidx.annotation.MainThread
import com.obnerex.community.activity.ui.setVisibility

/**
 * Hides the FAB menu.
 */
@MainThread
internal fun CommunitiesWebviewActivity.hideFabMenu(): () -> Unit = {
    binding.fabMenu.setVisibility(false)
}
