package com.obnerex.community.model

import android.os.Bundle
import com.salesforce.androidsdk.accounts.UserAccount

/**
 * Who uses the app: a logged-in user, with the stored account's bundle, or a guest.
 */
sealed class User {
    abstract val bundle: Bundle?

    /** The stored account's user id; a guest has none. */
    val userId: String? get() = bundle?.let { UserAccount(it).userId }

    class LoggedIn(override val bundle: Bundle) : User()

    object Guest : User() {
        override val bundle: Bundle? = null
    }
}
