/*
 * Reads and updates the session table through a SqlDriver: it fetches the active session or the
 * most recently ended inactive one, and it controls which session is active. Each read builds a
 * Query that registers in one of two listener lists. Each write runs its statements and then
 * passes both lists to notifyQueries, so every listening query runs again. The mapper lambdas read
 * cursor columns in table order, and the overloads without arguments build Session objects from
 * them.
 */
package com.obnerex.community.data.app

import com.obnerex.community.ailtn.data.SessionQueries
import com.obnerex.community.data.Session
import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList

internal class SessionQueriesImpl(
  private val database: GlobalDatabaseImpl,
  private val driver: SqlDriver
) : TransacterImpl(driver), SessionQueries {
  /**
   * Listener list shared by every Query that selectActive creates; all three writes notify it.
   */
  internal val selectActive: MutableList<Query<*>> = copyOnWriteList()

  internal val selectLastInactive: MutableList<Query<*>> = copyOnWriteList()

  /**
   * Returns at most one row with isActive = 1. Column 3 may be null. Column 4 is stored as an
   * integer and maps to true only when it equals 1.
   */
  override fun <T : Any> selectActive(mapper: (
    id: Long,
    uuid: String,
    startTimeMs: Long,
    endTimeMs: Long?,
    isActive: Boolean
  ) -> T): Query<T> = Query(-239423583, selectActive, driver, "Session.sq", "selectActive",
      """
      |SELECT * FROM session
      |WHERE
      |isActive = 1
      |LIMIT 1
      """.trimMargin(), { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3),
      cursor.getLong(4)!! == 1L
    )
  })

  override fun selectActive(): Query<Session> = selectActive { id, uuid, startTimeMs, endTimeMs,
      isActive ->
    Session(
      id,
      uuid,
      startTimeMs,
      endTimeMs,
      isActive
    )
  }

  /**
   * Among inactive rows, the one with the highest endTimeMs wins: rows ended at 100 and 250 yield
   * the one ended at 250.
   */
  override fun <T : Any> selectLastInactive(mapper: (
    id: Long,
    uuid: String,
    startTimeMs: Long,
    endTimeMs: Long?,
    isActive: Boolean
  ) -> T): Query<T> = Query(-1078366852, selectLastInactive, driver, "Session.sq",
      "selectLastInactive",
      """
      |SELECT * FROM session
      |WHERE
      |isActive = 0
      |ORDER BY endTimeMs DESC
      |LIMIT 1
      """.trimMargin(), { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3),
      cursor.getLong(4)!! == 1L
    )
  })

  override fun selectLastInactive(): Query<Session> = selectLastInactive { id, uuid, startTimeMs,
      endTimeMs, isActive ->
    Session(
      id,
      uuid,
      startTimeMs,
      endTimeMs,
      isActive
    )
  }

  /**
   * Removes every inactive session, leaves the active one untouched and then wakes listeners of
   * both reads.
   */
  override fun purgeInactive() {
    driver.execute(1492511127, """
        |DELETE FROM session
        |WHERE
        |isActive = 0
        """.trimMargin(), 0)
    notifyQueries(1492511127, { database.sessionQueries.selectLastInactive + database.sessionQueries.selectActive })
  }

  /**
   * Stamps endTimeMs on the active row but keeps isActive = 1, so the row stays active until
   * endOlderThan compares this time against a duration; a null endDate is bound as SQL NULL.
   */
  override fun pause(endDate: Long?) {
    driver.execute(875162199, """
        |UPDATE session
        |SET
        |endTimeMs = ?
        |WHERE
        |isActive = 1
        """.trimMargin(), 1) {
      bindLong(1, endDate)
    }
    notifyQueries(875162199, { database.sessionQueries.selectLastInactive + database.sessionQueries.selectActive })
  }

  override fun endOlderThan(
    nowMs: Long?,
    durationMs: Long?,
    uuid: String
  ) {
    // Ends an active session whose end stamp is older than durationMs. For example, nowMs 10000,
    // endTimeMs 4000 and durationMs 5000 give 6000 > 5000, so it is deactivated. A session paused
    // 3000 ms earlier would stay active.
    driver.execute(1037451306, """
        |UPDATE session
        |    SET isActive = 0
        |    WHERE
        |    isActive = 1
        |    AND
        |    endTimeMs IS NOT NULL
        |    AND
        |    ? - endTimeMs > ?
        """.trimMargin(), 2) {
      bindLong(1, nowMs)
      bindLong(2, durationMs)
    }
    // Runs after the update on purpose: a row deactivated above no longer blocks NOT EXISTS, so a
    // fresh active session with this uuid starts. If a recent session is still active, nothing is
    // inserted and the uuid is ignored.
    driver.execute(1037451307, """
        |INSERT INTO session (uuid, startTimeMs, isActive)
        |    SELECT ?, ?, 1
        |    WHERE NOT EXISTS (SELECT 1 FROM session WHERE isActive = 1)
        """.trimMargin(), 2) {
      bindString(1, uuid)
      bindLong(2, nowMs)
    }
    notifyQueries(-124059975, { database.sessionQueries.selectLastInactive + database.sessionQueries.selectActive })
  }
}
