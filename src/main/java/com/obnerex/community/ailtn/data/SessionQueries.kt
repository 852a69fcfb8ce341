/*
 * Declares the session table's SQLDelight queries: each of the two selects comes as a mapper form
 * and a form returning Session rows, and the Unit-returning members run statements; being a
 * Transacter lets callers group them in one transaction.
 */
package com.obnerex.community.ailtn.data

import com.obnerex.community.data.Session
import com.squareup.sqldelight.Query
import com.squareup.sqldelight.Transacter

interface SessionQueries : Transacter {
  fun <T : Any> selectActive(mapper: (
    id: Long,
    uuid: String,
    startTimeMs: Long,
    endTimeMs: Long?,
    isActive: Boolean
  ) -> T): Query<T>

  fun selectActive(): Query<Session>

  fun <T : Any> selectLastInactive(mapper: (
    id: Long,
    uuid: String,
    startTimeMs: Long,
    endTimeMs: Long?,
    isActive: Boolean
  ) -> T): Query<T>

  fun selectLastInactive(): Query<Session>

  fun purgeInactive()

  fun pause(endDate: Long?)

  fun endOlderThan(
    nowMs: Long?,
    durationMs: Long?,
    uuid: String
  )
}
