/*
 * Inflates webview_fragment_container.xml with no parent and not attached. It hands the root, the
 * biometric and disclosure fragment containers and the web content frame to the private
 * constructor, so callers reach them as properties after [inflate].
 */
package com.obnerex.community.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.FragmentContainerView
import com.obnerex.community.R

/**
 * View binding for webview_fragment_container.xml, written by hand.
 */
class WebviewFragmentContainerBinding private constructor(
    val root: View,
    val biometricContainer: FragmentContainerView,
    val disclosureContainer: FragmentContainerView,
    val webContainer: FrameLayout
) {
    companion object {
        fun inflate(inflater: LayoutInflater): WebviewFragmentContainerBinding {
            val root = inflater.inflate(R.layout.webview_fragment_container, null, false)
            return WebviewFragmentContainerBinding(
                root,
                root.findViewById(R.id.biometric_container),
                root.findViewById(R.id.disclosure_container),
                root.findViewById(R.id.web_container)
            )
        }
    }
}
