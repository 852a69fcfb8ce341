package com.obnerex.community.drawer

/**
 * The navigation drawer's state, handed to the push presenter; the app calls none of it yet.
 */
class DrawerManager
