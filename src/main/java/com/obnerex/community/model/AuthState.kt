/*
 * Names the three login states: none, logged in, logging out.
 */
package com.obnerex.community.model

enum class AuthState { NotLoggedIn, IsLoggedIn, LoggingOut }
