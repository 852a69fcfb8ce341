package com.obnerex.community.prominentdisclosures

import androidx.fragment.app.FragmentActivity
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.permissions.Permission
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Shows a permission's disclosures in the main screen's disclosure fragment before its system
 * prompt. Continue runs the prompt; skip ends the permission's flow.
 * A permission asked while another's disclosures show waits its turn. Where there is no disclosure
 * fragment (another activity) or nothing to disclose, the prompt runs at once.
 */
class ProminentDisclosureManager {

    private class Request(
        val activity: FragmentActivity,
        val infos: List<DisclosureInfo>,
        val onSkip: () -> Unit,
        val onContinue: () -> Unit
    )

    private val _isShowing = MutableStateFlow(false)

    /**
     * True while a disclosure is on screen.
     */
    val isShowing: StateFlow<Boolean> = _isShowing

    private var fragment: ProminentDisclosureFragment? = null
    private var current: Request? = null
    private val waiting = ArrayDeque<Request>()

    /**
     * The disclosures shown now; empty when none is.
     */
    val currentDisclosures: List<DisclosureInfo> get() = current?.infos ?: emptyList()

    /**
     * A new main screen: what the old one showed or queued went with it.
     */
    fun setProminentDisclosureFragment(fragment: ProminentDisclosureFragment) {
        this.fragment = fragment
        current = null
        waiting.clear()
        _isShowing.value = false
    }

    fun show(activity: FragmentActivity, permission: Permission, onSkip: () -> Unit = {}, onContinue: () -> Unit) {
        val infos = permission.buildDisclosureInfo(activity)
        val shown = fragment
        if (infos.isEmpty() || activity !is CommunitiesWebviewActivity || shown == null || shown.activity !== activity) {
            onContinue()
            return
        }
        val request = Request(activity, infos, onSkip, onContinue)
        if (current != null) {
            waiting.addLast(request)
        } else {
            start(request)
        }
    }

    private fun start(request: Request) {
        current = request
        GlobalServices.logger.i("Showing the disclosure for ${request.infos.first().permission.name()}")
        _isShowing.value = true
        (request.activity as CommunitiesWebviewActivity).fragmentContainer.showDisclosures()
    }

    /**
     * The continue button: the system prompt.
     */
    fun onContinue() {
        val request = current ?: return
        finish(request)
        request.onContinue()
        showNext()
    }

    /**
     * The skip button: the permission is not asked.
     */
    fun onSkip() {
        val request = current ?: return
        finish(request)
        request.onSkip()
        showNext()
    }

    private fun finish(request: Request) {
        current = null
        (request.activity as CommunitiesWebviewActivity).fragmentContainer.hideDisclosures()
    }

    /**
     * After a flow's callback, which may itself have started the next disclosure.
     */
    private fun showNext() {
        if (current != null) {
            return
        }
        val next = waiting.removeFirstOrNull()
        if (next != null) {
            start(next)
        } else {
            _isShowing.value = false
        }
    }
}
