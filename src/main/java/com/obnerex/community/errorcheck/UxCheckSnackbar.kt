/*
 * Keeps the settings of the next bar in mutable fields; the setters only change them, and
 * [awaitShow] builds a new Snackbar from their current values. The last bar shown is kept so
 * [awaitDismiss] can dismiss it. Both await methods suspend until a Snackbar callback reports the
 * change.
 */
package com.obnerex.community.errorcheck

import android.view.View
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.obnerex.community.R
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The bar that tells the user about a loading problem, or that the community has loaded after one.
 */
class UxCheckSnackbar(private val view: View) {

    private var text: String = ""
    private var backgroundColor: Int = R.color.ux_check_message
    private var duration: Int = Snackbar.LENGTH_INDEFINITE
    private var action: Pair<String, () -> Unit>? = null
    private var snackbar: Snackbar? = null

    /**
     * Both modes replace the text and colour and clear the action, so call [setAction] after
     * choosing a mode; the duration is kept across modes.
     */
    fun setModeSuccess(text: String) {
        this.text = text
        backgroundColor = R.color.ux_check_success
        action = null
    }

    fun setModeMessage(text: String) {
        this.text = text
        backgroundColor = R.color.ux_check_message
        action = null
    }

    fun setDuration(duration: Int) {
        this.duration = duration
    }

    fun setAction(title: String, onClick: () -> Unit) {
        action = title to onClick
    }

    /**
     * Shows the bar and suspends until it is on screen.
     */
    suspend fun awaitShow() {
        val bar = Snackbar.make(view, text, duration)
            .setBackgroundTint(ContextCompat.getColor(view.context, backgroundColor))
        action?.let { (title, onClick) -> bar.setAction(title) { onClick() } }
        snackbar = bar
        // The coroutine resumes only while it still waits, so a shown callback arriving after
        // cancellation is ignored.
        suspendCancellableCoroutine { continuation ->
            bar.addCallback(object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
                override fun onShown(transientBottomBar: Snackbar) {
                    if (continuation.isActive) continuation.resume(Unit)
                }
            })
            bar.show()
        }
    }

    /**
     * Dismisses the bar and suspends until it is gone; returns at once when it is not shown.
     */
    suspend fun awaitDismiss() {
        // The field is cleared before dismissing, so a second call made while the first one waits
        // returns at once.
        val bar = snackbar?.takeIf { it.isShownOrQueued } ?: return
        snackbar = null
        suspendCancellableCoroutine { continuation ->
            bar.addCallback(object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
                override fun onDismissed(transientBottomBar: Snackbar, event: Int) {
                    if (continuation.isActive) continuation.resume(Unit)
                }
            })
            bar.dismiss()
        }
    }
}
