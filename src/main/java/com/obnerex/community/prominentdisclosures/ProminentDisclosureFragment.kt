/*
 * Renders the manager's current disclosures and sends both button taps back to the manager. A tap
 * does nothing while no manager is set. isShown records a show or hide that was asked for before
 * the view existed, and onViewCreated replays it.
 */
package com.obnerex.community.prominentdisclosures

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.obnerex.community.R

/**
 * The disclosure screen over the web content: the manager's current disclosures, one permission's
 * at a time, with continue and skip buttons. Hidden until [show].
 */
class ProminentDisclosureFragment : Fragment() {

    private var manager: ProminentDisclosureManager? = null
    private var isShown = false

    fun setDisclosureManager(manager: ProminentDisclosureManager) {
        this.manager = manager
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.prominent_disclosure, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<Button>(R.id.pdContinueButton)!!.setOnClickListener { manager?.onContinue() }
        view.findViewById<Button>(R.id.pdSkipButton)!!.setOnClickListener { manager?.onSkip() }
        if (isShown) show() else hide()
    }

    fun show() {
        isShown = true
        // Without a view only the flag is set, and onViewCreated fills in the screen later.
        val view = view ?: return
        val infos = manager?.currentDisclosures.orEmpty()
        // With an empty list the texts keep their old content, but the screen still becomes
        // visible.
        infos.firstOrNull()?.let { info ->
            view.findViewById<ImageView>(R.id.pdIcon)!!.setImageResource(info.icon)
            // A displayName of zero or below shows an empty name rather than looking up a
            // resource.
            view.findViewById<TextView>(R.id.pdPermissionName)!!.text =
                info.permission.displayName.takeIf { it > 0 }?.let { getString(it) } ?: ""
            // Headers and usages from all entries are joined, while the icon and name come from
            // the first entry only. For example, two entries with one usage each show those two
            // usages separated by a blank line.
            view.findViewById<TextView>(R.id.pdHeader)!!.text = infos.joinToString("\n") { getString(it.header) }
            view.findViewById<TextView>(R.id.pdUsage)!!.text = infos.flatMap { it.usages.filterNotNull() }.joinToString("\n\n")
            view.findViewById<TextView>(R.id.pdSources)!!.text = if (infos.any { DisclosureSource.MARKETING_CLOUD in it.sources }) {
                getString(R.string.pd_source_marketing_cloud)
            } else {
                getString(R.string.pd_source_app)
            }
        }
        view.visibility = View.VISIBLE
    }

    fun hide() {
        isShown = false
        view?.visibility = View.GONE
    }
}
