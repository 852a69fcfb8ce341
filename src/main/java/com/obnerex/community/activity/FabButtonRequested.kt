/*
 * Builds and shows the developer menu on the main thread. The SDK's map of titles to actions sets
 * the list order, and each title is looked up once for its icon and dismiss flag before the dialog
 * shows. The same position indexes the titles, those looked-up entries and the map, so all three
 * must stay in step.
 */
package com.obnerex.community.activity

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.obnerex.community.R
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.sdk.DevAction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shows the developer menu: each dev action's title with its icon. Choosing one runs it, and
 * closes the menu when its [DevAction.shouldDismissMenu] says so (the SDK's own entries always
 * close it).
 */
internal suspend fun fabButtonRequested(activity: CommunitiesWebviewActivity) = withContext(Dispatchers.Main) {
    val actions = GlobalServices.sdkManager.getDevActions(activity)
    val titles = actions.keys.toList()
    // A title that is not a known dev action, or whose lookup throws, gets null. It shows no icon,
    // and choosing it closes the menu.
    val devActions = titles.map { title -> runCatching { DevAction.getWithIcon(activity, title) }.getOrNull() }

    val adapter = object : ArrayAdapter<String>(activity, android.R.layout.select_dialog_item, android.R.id.text1, titles) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
            super.getView(position, convertView, parent).also { view ->
                val text = view.findViewById<TextView>(android.R.id.text1)
                // A resource id of 0 puts no drawable on that side.
                text.setCompoundDrawablesWithIntrinsicBounds(devActions[position]?.icon ?: 0, 0, 0, 0)
                // The padding is 16dp in pixels, for example 48 at density 3.0.
                text.compoundDrawablePadding = (16 * activity.resources.displayMetrics.density).toInt()
            }
    }

    val dialog = AlertDialog.Builder(activity)
        .setTitle(R.string.dev_menu_title)
        .setAdapter(adapter, null)
        .setNegativeButton(R.string.dev_menu_close, null)
        .show()
    // The click listener goes on the shown dialog's list rather than to setAdapter, so this code
    // decides for itself whether the menu closes.
    dialog.listView.setOnItemClickListener { _, _, position, _ ->
        if (devActions[position]?.shouldDismissMenu != false) {
            dialog.dismiss()
        }
        // getValue cannot miss, because every title came from the map's keys. The action runs
        // after any dismiss.
        actions.getValue(titles[position]).onSelected()
    }
}
