/*
 * Opens the app's sqldelight database once, on first use.
 */
package com.obnerex.community.service

import com.obnerex.community.app.GlobalServices
import com.obnerex.community.data.app.GlobalDatabaseImpl
import com.squareup.sqldelight.android.AndroidSqliteDriver

object PlayPubDatabaseService : DatabaseService {
    /**
     * The driver opens "community.db" with the generated schema, creating it when needed, the
     * first time the database is read.
     */
    override val database: GlobalDatabaseImpl by lazy {
        GlobalDatabaseImpl(AndroidSqliteDriver(GlobalDatabaseImpl.Schema, GlobalServices.application, "community.db"))
    }
}
