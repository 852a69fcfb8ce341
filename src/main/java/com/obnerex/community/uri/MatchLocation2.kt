package com.obnerex.community.uri

import com.obnerex.community.managers.MatchLocationManager

/**
 * The app's URL matcher, classing URLs by the configured URL management rules.
 */
object MatchLocation2 : MatchLocationManager by MatchLocationManagerImpl(ManagedUrlManager())
