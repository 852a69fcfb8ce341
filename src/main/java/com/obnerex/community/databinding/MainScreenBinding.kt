/*
 * Wraps main_screen.xml, whose root must be a CoordinatorLayout, and looks up its views once at
 * construction. Setting both [viewModel] and [lifecycleOwner], in either order, runs a one-time
 * binding. That binding wires the menu button to the view model and observes four of its LiveData
 * values: content and experience drive the splash and update-WebView screens, the invalid version
 * fills the update message, and notification permission outcomes show a Snackbar.
 */
package com.obnerex.community.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.FragmentContainerView
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.obnerex.community.R
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.activity.model.Experience
import com.obnerex.community.activity.model.MainViewModel
import com.obnerex.community.activity.model.PermissionUiAction
import com.obnerex.community.activity.ui.setVisibility

/**
 * The views of main_screen.xml. Once the view model and the lifecycle owner are set, the splash
 * and the update-WebView screen follow the view model's experience, and the developer menu button
 * reports its clicks to the view model.
 */
class MainScreenBinding private constructor(val root: CoordinatorLayout) {
    /**
     * All lookups run in the constructor; the declared non-null types make a missing id fail while
     * the binding is built.
     */
    val coordinator: CoordinatorLayout = root
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)
    val webViewCollection: FragmentContainerView = root.findViewById(R.id.webViewCollection)
    val navigationMoreLayout: FrameLayout = root.findViewById(R.id.navigationMoreLayout)
    val navigationMoreMenu: RecyclerView = root.findViewById(R.id.navigationMoreMenu)
    val bottomNavigation: BottomNavigationView = root.findViewById(R.id.bottomNavigation)
    val fabMenu: FloatingActionButton = root.findViewById(R.id.fabMenu)
    val splash: View = root.findViewById(R.id.splash)
    val invalidWebkit: View = root.findViewById(R.id.invalidWebkit)
    val invalidWebkitText: TextView = root.findViewById(R.id.invalidWebkitText)

    var activity: CommunitiesWebviewActivity? = null

    var viewModel: MainViewModel? = null
        set(value) {
            field = value
            bind()
        }

    var lifecycleOwner: LifecycleOwner? = null
        set(value) {
            field = value
            bind()
        }

    /**
     * Set on the first complete binding. Later assignments of either property register nothing
     * new, so the observers stay tied to the first view model and owner.
     */
    private var isBound = false

    private fun bind() {
        val viewModel = viewModel ?: return
        val owner = lifecycleOwner ?: return
        if (isBound) return
        isBound = true

        fabMenu.setOnClickListener { viewModel.onFabButtonClick() }
        // Reads the experience's current value when content changes, so the splash stays hidden
        // under the update screen. Both this and the experience observer write the splash's
        // visibility, and the last to fire decides.
        viewModel.shouldShowContent.observe(owner) { showContent ->
            splash.setVisibility(!showContent && viewModel.experience.value != Experience.InvalidWebkit)
        }
        viewModel.experience.observe(owner) { experience ->
            invalidWebkit.setVisibility(experience == Experience.InvalidWebkit)
            splash.setVisibility(experience == Experience.Splash)
        }
        viewModel.invalidWebkitVersion.observe(owner) { invalid ->
            if (invalid != null) {
                // Falls back to a fixed text when no version is known; the message then gets that
                // version and the required minimum.
                val version = invalid.version?.toString() ?: root.context.getString(R.string.invalid_webkit_unknown_version)
                invalidWebkitText.text = root.context.getString(R.string.invalid_webkit_message, version, invalid.minVersion)
            }
        }
        // Only the three outcomes below show a bar; any other action maps to null and shows
        // nothing.
        viewModel.postNotificationsUiAction.observe(owner) { action ->
            when (action) {
                PermissionUiAction.ShowGranted -> R.string.post_notifications_granted
                PermissionUiAction.ShowDenied -> R.string.post_notifications_denied
                PermissionUiAction.ShowRationale -> R.string.post_notifications_rationale
                else -> null
            }?.let { Snackbar.make(coordinator, it, Snackbar.LENGTH_LONG).show() }
        }
    }

    companion object {
        fun inflate(inflater: LayoutInflater): MainScreenBinding =
            MainScreenBinding(inflater.inflate(R.layout.main_screen, null, false) as CoordinatorLayout)
    }
}
