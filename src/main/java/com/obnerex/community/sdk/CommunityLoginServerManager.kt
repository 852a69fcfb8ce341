package com.obnerex.community.sdk

import android.content.Context
import androidx.annotation.VisibleForTesting
import com.mobilecommunities.facade.extensions.toLogin
import com.obnerex.community.data.Logger
import com.obnerex.community.scopes.AppScope
import com.obnerex.community.service.AppServices
import com.salesforce.androidsdk.config.LoginServerManager
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * App specific login server management.
 *
 * This class monitors the active site.  When that updates, this class then
 * updates the active Login URL in the SDK.
 */
class CommunityLoginServerManager(context: Context) : LoginServerManager(context) {

    /**
     * Each call starts another collector that runs until the scope is cancelled, so binding twice
     * would apply every site change twice.
     */
    fun bind(lazyLogger: Lazy<Logger>, scope: CoroutineScope = AppScope) {
        // A null active site is skipped, which leaves the last selected login URL in place.
        AppServices.sites.active.filterNotNull()
            .onEach { site ->
                lazyLogger.value.i("Updating the MSDK's login URL with the active site: ${site.url}")

                // A malformed site URL makes URI throw here, which ends this collection, so later
                // site changes are no longer applied.
                selectCustom(URI(site.url).toLogin(site.hasSlashS))
            }
            .launchIn(scope)
    }

    /**
     * Remove all existing Login Options, but the passed in.
     *
     * @param url - login URL of the site
     */
    @VisibleForTesting
    internal fun selectCustom(url: URI) {
        // Resetting first keeps custom entries from earlier sites from piling up on each change.
        reset()
        addCustomLoginServer("Custom", url.toString())
    }

}
