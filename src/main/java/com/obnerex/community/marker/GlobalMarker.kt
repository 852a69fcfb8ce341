package com.obnerex.community.marker

/**
 * Every marker the app records. The name of each entry is the event name the page receives.
 */
enum class GlobalMarker {
    AppColdStart,
    AppSession,
    BiometricsUsedLegacyFallback,
    CommunityJavaScriptCallbackInvoked,
    CommunityLoad,
    CommunityLoadedAfterTimeout,
    CommunityOverrideUrlLoading,
    CommunitySplashHidden,
    CommunitySplashHiddenSurfaceApiDisabled,
    CommunitySplashShown,
    CommunityWebkitUpgradeShown,
    IsCommunitySelected,
    NativeLoad,
    NativeLoginAuthenticated,
    NativeLoginLoadingUrl,
    NativeNavigationBeginPreloadTab,
    NativeNavigationCreatedTab,
    NativeNavigationExperience,
    NativeNavigationLoading,
    NativeNavigationOverflowExitedApp,
    NativeNavigationOverflowWentBack,
    NativeNavigationSelectedTab,
    NativeTabNavigation,
    SendEventLogs,
    SessionRefreshMayStart,
    SplashLoad,
    TabLoadStarted,
    UrlLoaderReset,
    WebAppLoaded,
}

/**
 * How [MarkerScope.start] treats a marker that is already started.
 */
enum class StartMode {
    /** Starts the marker again, replacing the running one. */
    Always,

    /** Keeps the running marker. */
    IfNotStarted,
}
