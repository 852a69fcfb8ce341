/*
 * Shows a centered login button for the identity provider's tab and follows the navigation's show
 * and hide calls through isShown, so the button's visibility holds even when the view is created
 * later or made again.
 */
package com.obnerex.community.sso

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import androidx.annotation.DrawableRes
import androidx.fragment.app.Fragment
import com.obnerex.community.R
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.nativenav.VisibilityChanger

/**
 * The identity provider's tab; the bottom navigation shows it with [icon]. Its view is a button
 * that logs in, shown only while the tab is selected.
 */
class IdpFragment : Fragment(), VisibilityChanger {
    @DrawableRes
    val icon: Int = R.drawable.ic_idp_login_24

    /**
     * Kept apart from the view, since show or hide may come before onCreateView or while there is
     * no view.
     */
    private var isShown = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        Button(inflater.context).apply {
            layoutParams = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER)
            setText(R.string.idp_login_button)
            setOnClickListener { GlobalServices.userManager.login(requireActivity()) }
            // Takes the last show or hide state, so a view made later matches the tab's selection.
            visibility = if (isShown) View.VISIBLE else View.GONE
        }

    override fun show() {
        isShown = true
        view?.visibility = View.VISIBLE
    }

    override fun hide() {
        isShown = false
        view?.visibility = View.GONE
    }
}
