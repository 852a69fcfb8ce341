package com.obnerex.community.activity.ui

import android.view.View

/**
 * Shows the view, or removes it from the layout.
 */
fun View.setVisibility(isVisible: Boolean) {
    visibility = if (isVisible) View.VISIBLE else View.GONE
}
