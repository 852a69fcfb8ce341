package com.obnerex.community.drawer

import android.content.Context

/**
 * The navigation drawer of [context]'s app, handed to the push presenter; the app calls none of
 * it yet.
 */
class DrawerManager(context: Context)
