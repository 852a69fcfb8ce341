package com.obnerex.community.navigation

import com.obnerex.community.activity.CommunitiesWebviewActivity

import java.net.URI

import kotlin.jvm.internal.Ref

internal suspend fun UiLoader.findCandidate(
    item: MenuItem,
    firstUrl: URI,
    isFirstMatched: Ref.BooleanRef,
    first: CommunityWebViewFragment,
    activity: CommunitiesWebviewActivity
): FreezeCandidate {
    //if url matches the first url and the first fragment has not been used yet
    return if (urlMatcher.isMatch(item.targetUrl, firstUrl) && !isFirstMatched.element) {
        // Marked before reuse so only the first matching menu item gets the first fragment; later
        // items with the same URL get new fragments.
        isFirstMatched.element = true
        //reuse the first fragment and set a location for it to load
        first.setLocation(item.targetUrl)
        FreezeCandidate(first, item)
    } else {
        //create a new one and load the url
        val fragment = communityFragmentCreator.create(activity, item.targetUrl, true)
        FreezeCandidate(fragment, item)
    }
}
