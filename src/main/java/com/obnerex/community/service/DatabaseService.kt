/*
 * Gives access to the app's generated SQL database.
 */
package com.obnerex.community.service

import com.obnerex.community.data.app.GlobalDatabaseImpl

interface DatabaseService {
    val database: GlobalDatabaseImpl
}
