/*
 * Hosts the web screen's child fragments in one layout and switches between web content, a
 * biometric lock overlay and a disclosure overlay. The binding is inflated lazily, and the lock
 * and disclosure lookups read from it, so they resolve only after the root view exists. On attach
 * the fragment waits for the activity's preload check, then starts the biometric check and, when
 * pushes are configured, the marketing install. Lock changes first emit a state to the activity's
 * view model, then swap which container and child fragments are visible.
 */
package com.obnerex.community.navigation

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import com.microsoft.appcenter.utils.HandlerUtils
import com.obnerex.community.R
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.activity.model.BiometricsState
import com.obnerex.community.activity.model.Experience
import com.obnerex.community.activity.startSplash
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.biometrics.BiometricLockFragment
import com.obnerex.community.databinding.WebviewFragmentContainerBinding
import com.obnerex.community.marketingcloud.install
import com.obnerex.community.prominentdisclosures.ProminentDisclosureFragment
import com.obnerex.community.scopes.BackgroundScope
import com.obnerex.community.service.PlayPubFacadeService
import com.obnerex.community.service.PlayPubLoggerService
import com.obnerex.community.sso.IdpFragment
import kotlinx.coroutines.launch

class NavigationContainer : Fragment() {

    /**
     * Inflated once with the fragment's own inflater; onCreateView returns this same root each
     * time.
     */
    internal val binding by lazy {
        WebviewFragmentContainerBinding.inflate(layoutInflater)
    }

    /**
     * The cast throws ClassCastException if the biometric container hosts any other fragment type.
     */
    val biometrics by lazy {
        binding.biometricContainer.getFragment<Fragment>() as BiometricLockFragment
    }

    val disclosures by lazy {
        binding.disclosureContainer.getFragment<Fragment>() as ProminentDisclosureFragment
    }

    private val webContainer by lazy { binding.webContainer }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = binding.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Hidden before registering with the manager, so the overlay stays hidden until
        // showDisclosures runs.
        hideDisclosures()
        GlobalServices.prominentDisclosureManager.setProminentDisclosureFragment(disclosures)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        (activity as? CommunitiesWebviewActivity)?.let {
            // The fragment itself is the lifecycle owner here because no view lifecycle exists yet
            // at attach time.
            it.viewModel.isPreloadCheckSuccessful.observe(this, object : Observer<Boolean> {
                override fun onChanged(t: Boolean?) {
                    // A null or false result skips the lock check and install, but the observer is
                    // still removed below, so only the first delivered value is acted on.
                    if (t == true) {
                        GlobalServices.biometrics.checkBiometricLock(it)
                        if (PlayPubFacadeService.facade.marketingCloudPushes.isNotEmpty()) {
                            BackgroundScope.launch {
                                install(GlobalServices.marketingCloudManager)
                            }
                        }
                    }
                    // Removal is posted to the UI thread instead of being done directly inside
                    // onChanged.
                    HandlerUtils.runOnUiThread {
                        it.viewModel.isPreloadCheckSuccessful.removeObserver(this)
                    }
                }
            })
        }
    }

    fun reloadCommunityTabs() {
        (activity as? CommunitiesWebviewActivity)?.let {
            // The experience is read before the broadcast goes out, and that earlier value decides
            // whether the splash restarts.
            val experience = it.viewModel.experience.value
            it.sendBroadcast(Intent("com.obnerex.community.navigation.updatebackgroundtabs"))
            if (experience == Experience.SplashDismissed) {
                it.startSplash()
            }
        }
    }

    fun addFragment(fragment: Fragment) {
        // Only these two types get added to the web container; any other fragment is logged and
        // dropped.
        when (fragment) {
            is CommunityWebViewFragment -> {
                addCommunityFragment(fragment)
            }
            is IdpFragment -> {
                addIdpFragment(fragment)
            }
            else -> {
                PlayPubLoggerService.logger.i("Skipping unsupported type")
            }
        }
    }

    fun showDisclosures() {
        // The manager is set again before every show, not only at view creation.
        disclosures.setDisclosureManager(GlobalServices.prominentDisclosureManager)
        disclosures.show()
    }

    fun hideDisclosures() {
        disclosures.hide()
    }

    fun addBiometrics() {
        // childFragmentManager and the child fragments are only usable while this fragment is
        // attached.
        if (!isAdded) {
            return
        }

        PlayPubLoggerService.logger.i("Adding biometrics")
        (activity as? CommunitiesWebviewActivity)?.let {
            it.launch {
                // The state is emitted before any view changes, so collectors see Visible before
                // the lock appears.
                it.viewModel.checkForBiometrics.emit(
                    BiometricsState.Visible
                )
                binding.biometricContainer.visibility = View.VISIBLE
                biometrics.showBiometrics()

                hideAttached(webContainer)
            }
        }
    }

    fun removeBiometrics() {
        PlayPubLoggerService.logger.i("Removing biometrics")
        (activity as? CommunitiesWebviewActivity)?.let {
            it.launch {
                it.viewModel.checkForBiometrics.emit(
                    BiometricsState.Gone
                )
                binding.biometricContainer.visibility = View.GONE
                biometrics.hideBiometrics()

                showAttached(webContainer)
            }
        }
    }

    // Hides the container and every child fragment whose view sits inside it
    internal fun hideAttached(view: FrameLayout) {
        view.visibility = View.GONE
        // Matches fragments whose view is a direct child or grandchild of the container; null
        // entries fail both checks and are skipped.
        childFragmentManager.fragments.filter { it?.view?.parent == view || it?.view?.parent?.parent == view}.forEach {
            try {
                // Below RESUMED no transaction runs, so only the container's visibility changes. A
                // commit after state is saved throws IllegalStateException, which is caught and
                // logged.
                if (activity?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) == true) {
                    childFragmentManager.beginTransaction().hide(it).commit()
                }
            } catch (ex: IllegalStateException) {
                PlayPubLoggerService.logger.i("Error on commit of UI change")
            }
        }
    }

    // Shows the container and every child fragment whose view sits inside it
    internal fun showAttached(view: FrameLayout) {
        view.visibility = View.VISIBLE
        childFragmentManager.fragments.filter { it?.view?.parent == view || it?.view?.parent?.parent == view}.forEach {
            try {
                if (activity?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) == true) {
                    // The same RESUMED guard applies, so fragments hidden earlier stay hidden if
                    // the activity is not yet resumed.
                    childFragmentManager.beginTransaction().show(it).commit()
                }
            } catch (ex: IllegalStateException) {
                PlayPubLoggerService.logger.i("Error on commit of UI change")
            }
        }

    }

    private fun addCommunityFragment(fragment: CommunityWebViewFragment) {
        (activity as? CommunitiesWebviewActivity)?.let {
            it.launch {
                // commitAllowingStateLoss does not throw after state is saved, but the addition
                // can then be lost when state is restored.
                childFragmentManager.beginTransaction()
                        .add(R.id.web_container, fragment)
                        .commitAllowingStateLoss()
            }
        }
    }

    private fun addIdpFragment(fragment: IdpFragment) {
        (activity as? CommunitiesWebviewActivity)?.let {
            it.launch {
                // Uses the same container and commit mode as community fragments, so both types
                // stack in R.id.web_container.
                childFragmentManager.beginTransaction()
                        .add(R.id.web_container, fragment)
                        .commitAllowingStateLoss()
            }
        }
    }
}
