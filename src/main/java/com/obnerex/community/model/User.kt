package com.obnerex.community.model

import android.os.Bundle

/**
 * Who uses the app: a logged-in user, with the stored account's bundle, or a guest.
 */
sealed class User {
    abstract val bundle: Bundle?

    class LoggedIn(override val bundle: Bundle) : User()

    object Guest : User() {
        override val bundle: Bundle? = null
    }
}
