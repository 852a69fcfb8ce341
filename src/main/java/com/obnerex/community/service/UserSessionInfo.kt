package com.obnerex.community.service

import com.obnerex.community.model.AuthState
import com.obnerex.community.model.User

/**
 * The session as it stands: its user and where the login stands.
 */
data class UserSessionInfo(val user: User, val authState: AuthState)
