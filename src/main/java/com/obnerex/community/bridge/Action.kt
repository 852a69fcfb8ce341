package com.obnerex.community.bridge

import java.net.URI
import org.json.JSONObject

/**
 * An action the page asks native code to take through [BridgeJsInterface], sent as JSON:
 * `{"type": "login"}`, `{"type": "navigateToExternalUri", "uri": "https://..."}`,
 * `{"type": "openRecord", "pageRef": "..."}`, `{"type": "toggleFullScreen"}` or `{"type": "reloadTabs"}`.
 */
sealed class Action {
    object Login : Action()

    class NavigateToExternalUri(val uri: URI) : Action()

    class OpenRecord(val pageRef: String) : Action()

    object ToggleFullScreen : Action()

    object ReloadTabs : Action()

    companion object {
        /**
         * Null for JSON that names no known action.
         */
        fun parse(json: String?): Action? = try {
            val action = JSONObject(json ?: "")
            when (action.optString("type")) {
                "login" -> Login
                "navigateToExternalUri" -> NavigateToExternalUri(URI(action.getString("uri")))
                "openRecord" -> OpenRecord(action.getString("pageRef"))
                "toggleFullScreen" -> ToggleFullScreen
                "reloadTabs" -> ReloadTabs
                else -> null
            }
        } catch (e: Exception) {
            null
        }
    }
}
