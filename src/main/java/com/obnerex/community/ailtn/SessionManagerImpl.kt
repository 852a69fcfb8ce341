/*
 * Tracks app sessions stored through SessionQueries. An eagerly shared flow holds the latest
 * active session, and a collector started in init records a marker for each inactive session the
 * query returns. Callers drive the session lifecycle through pause, update and purgeInactive.
 */
package com.obnerex.community.ailtn

import com.obnerex.community.ailtn.data.SessionQueries
import com.obnerex.community.data.Session
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.service.SessionManager
import com.squareup.sqldelight.runtime.coroutines.asFlow
import com.squareup.sqldelight.runtime.coroutines.mapToOneOrNull
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.shareIn

class SessionManagerImpl(
  private val sessionQueries: SessionQueries,
  scope: CoroutineScope,
  private val androidTime: AndroidTime,
  markerScope: MarkerScope<GlobalMarker>,
  private val minBackgroundTimeMs: Long = 15_000L
) : SessionManager, MarkerScope<GlobalMarker> by markerScope,
  CoroutineScope by scope {

  /**
   * Null query results are dropped, and repeated emissions with the same uuid are suppressed;
   * replay = 1 keeps the last session so later collectors receive it at once.
   */
  private val activeSession: SharedFlow<Session> = sessionQueries.selectActive()
    .asFlow()
    .mapToOneOrNull()
    .filterNotNull()
    .distinctUntilChangedBy { session -> session.uuid }
    .shareIn(this, SharingStarted.Eagerly, replay = 1)

  init {
    // Records an app session marker whenever a session becomes inactive.
    sessionQueries.selectLastInactive()
      .asFlow()
      .mapToOneOrNull()
      .filterNotNull()
      // Each write re-runs the query, so an ended session is returned again until it is purged.
      .distinctUntilChangedBy { session -> session.uuid }
      .onEach { session ->
        mark(GlobalMarker.AppSession) {
          startTime(session.startDate)
          // When endDate is null, the marker gets no end time.
          session.endDate?.let { endTime(it) }
        }
      }
      .launchIn(this)
  }

  /**
   * Suspends until the query has emitted at least one non-null active session.
   */
  override suspend fun getCurrentSessionId(): String = activeSession.first().uuid

  private fun now(): Long = androidTime.timeIntervalSince1970()

  override fun purgeInactive() {
    sessionQueries.purgeInactive()
  }

  private fun nextSessionId(): String = UUID.randomUUID().toString()

  override fun update() {
    // A new UUID is generated on every call, whether or not the query uses it.
    sessionQueries.endOlderThan(now(), minBackgroundTimeMs, nextSessionId())
  }

  override fun pause() {
    sessionQueries.pause(endDate = now())
  }
}
