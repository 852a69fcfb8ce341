package com.obnerex.community.service

/**
 * The app session: [update] as the app comes to the foreground, [pause] as it goes to the
 * background.
 */
interface SessionManager {
    /** The uuid of the active session, once there is one. */
    suspend fun getCurrentSessionId(): String

    /** Removes the ended sessions. */
    fun purgeInactive()

    /** Ends the session when the app stayed in the background long enough, and starts one if none is active. */
    fun update()

    /** Stamps the active session's end time. */
    fun pause()
}
