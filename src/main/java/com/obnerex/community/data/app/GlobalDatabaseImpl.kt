/*
 * Implements the app's SQLDelight database over a SqlDriver: it creates one query object per
 * table, each sharing this transacter and the driver, and its Schema creates both tables at
 * version 1.
 */
package com.obnerex.community.data.app

import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlDriver

/**
 * The app's database: the session and url tables and their queries.
 */
class GlobalDatabaseImpl(driver: SqlDriver) : TransacterImpl(driver) {
  internal val sessionQueries: SessionQueriesImpl = SessionQueriesImpl(this, driver)

  internal val urlQueries: UrlQueriesImpl = UrlQueriesImpl(this, driver)

  object Schema : SqlDriver.Schema {
    override val version: Int
      get() = 1

    override fun create(driver: SqlDriver) {
      driver.execute(null, """
          |CREATE TABLE session (
          |  id INTEGER PRIMARY KEY AUTOINCREMENT,
          |  uuid TEXT NOT NULL,
          |  startTimeMs INTEGER NOT NULL,
          |  endTimeMs INTEGER,
          |  isActive INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      // id is INTEGER PRIMARY KEY without AUTOINCREMENT, so in SQLite an insert with a null id
      // takes the next rowid and the id of a deleted last row can be reused, unlike in session.
      driver.execute(null, """
          |CREATE TABLE url (
          |  id INTEGER PRIMARY KEY,
          |  value TEXT NOT NULL,
          |  destination TEXT NOT NULL
          |)
          """.trimMargin(), 0)
    }

    override fun migrate(
      driver: SqlDriver,
      oldVersion: Int,
      newVersion: Int
    ) {
    }
  }
}
