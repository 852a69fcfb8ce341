package com.obnerex.community.service

/**
 * The app's REST service for [userManager]'s user, handed to the push presenter; the app calls
 * none of it.
 */
class OkHttpRestService(userManager: UserManager)
