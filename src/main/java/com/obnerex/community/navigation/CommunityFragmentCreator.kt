package com.obnerex.community.navigation

import com.obnerex.community.activity.CommunitiesWebviewActivity
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Makes the community tabs, each with its WebView (made on the main thread).
 */
class CommunityFragmentCreator {
    suspend fun create(
        activity: CommunitiesWebviewActivity,
        loadFirst: URI? = null,
        allowsCaching: Boolean
    ): CommunityWebViewFragment = withContext(Dispatchers.Main) {
        CommunityWebViewFragment().apply { attach(activity, loadFirst, allowsCaching) }
    }
}
