/*
 * Drives one indefinite Snackbar, made once and reused: the text, a spinner placed before the
 * message and an action button all change that same bar, which appears only through
 * showIfNotShown.
 */
package com.obnerex.community.splash

import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.annotation.StringRes
import com.google.android.material.snackbar.Snackbar

/**
 * The bar at the foot of the splash: a loading text with a spinner, or a message with an action.
 */
class AnchoredSnackbar(view: View) {

    /**
     * Indefinite, so the bar stays until dismiss; the empty text is replaced through updateText or
     * showActionButton.
     */
    private val snackbar: Snackbar = Snackbar.make(view, "", Snackbar.LENGTH_INDEFINITE)

    private val loadingIndicator = ProgressBar(view.context).apply {
        isIndeterminate = true
        visibility = View.GONE
    }

    /**
     * Puts the spinner first in the bar's content layout; when that first child is not a
     * ViewGroup, the spinner is never added.
     */
    init {
        ((snackbar.view as ViewGroup).getChildAt(0) as? ViewGroup)?.addView(loadingIndicator, 0)
    }

    fun updateText(@StringRes text: Int) {
        snackbar.setText(text)
    }

    fun showIfNotShown() {
        if (!snackbar.isShownOrQueued) {
            snackbar.show()
        }
    }

    fun showLoadingIndicator() {
        loadingIndicator.visibility = View.VISIBLE
    }

    /**
     * Hides the spinner, then runs [then].
     */
    fun hideLoadingIndicator(then: () -> Unit) {
        loadingIndicator.visibility = View.GONE
        then()
    }

    fun showActionButton(@StringRes title: Int, @StringRes text: Int, onClick: () -> Unit) {
        loadingIndicator.visibility = View.GONE
        snackbar.setText(text)
        snackbar.setAction(title) { onClick() }
    }

    fun dismiss() {
        snackbar.dismiss()
    }
}
