package com.obnerex.community.ailtn

import com.obnerex.community.model.User
import com.obnerex.community.service.UserManager
import org.json.JSONObject

/**
 * Attributes of an instrumentation event: whether it is an error, its message and the kind of
 * user it happened to.
 */
class AiltnEventAttributes(
    private val error: Boolean,
    private val message: String?,
    private val userType: String,
) {
    fun isError(): Boolean = error

    fun toJson(): JSONObject = JSONObject()
        .put("isError", error)
        .put("userType", userType)
        .put("errorMessage", message)
}

fun UserManager.buildEventAttr(): AiltnEventAttributes = AiltnEventAttributes(false, null, userType())

fun UserManager.buildErrorEvent(message: String?): AiltnEventAttributes = AiltnEventAttributes(true, message, userType())

private fun UserManager.userType(): String = when (user) {
    is User.LoggedIn -> "LoggedIn"
    is User.Guest -> "Guest"
}
