/*
 * Covers session tracking at three levels. The first is SessionManagerImpl driven by a hand-set
 * clock. The second is the session SQL queries on their own. The third is the path from recorded
 * markers into the page's JavaScript and back through the bridge. The first two use a fresh
 * in-memory database each, so no rows pass between tests. The third uses the app's global services
 * against a served site.
 */
package com.obnerex.community.sessions

import com.obnerex.community.ailtn.AndroidTime
import com.obnerex.community.ailtn.CommunityEventStoreManager
import com.obnerex.community.ailtn.SessionManagerImpl
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.data.app.GlobalDatabaseImpl
import com.obnerex.community.firstTabOrNull
import com.obnerex.community.idleUntil
import com.obnerex.community.launchMain
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.GlobalMarkerScope
import com.obnerex.community.menuJson
import com.obnerex.community.playPage
import com.obnerex.community.serveSite
import com.squareup.sqldelight.android.AndroidSqliteDriver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SessionTest {

    /**
     * Returns whatever the test last set, so every time the manager reads is one the test chose.
     */
    private class Clock(var now: Long = 0) : AndroidTime() {
        override fun timeIntervalSince1970() = now
    }

    /**
     * With a null name, the SQLDelight Android driver opens an in-memory database, so each call
     * starts empty.
     */
    private fun newDatabase() =
        GlobalDatabaseImpl(AndroidSqliteDriver(GlobalDatabaseImpl.Schema, GlobalServices.application, null))

    @Test
    fun backgroundLongerThanTheMinimumEndsTheSessionAndMarksIt() {
        val queries = newDatabase().sessionQueries
        val clock = Clock()
        val store = CommunityEventStoreManager()
        // SupervisorJob keeps one failed child from cancelling the manager's other background
        // work.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        // A background gap longer than minBackgroundTimeMs = 100 ends the session. A shorter gap
        // resumes the same session.
        val manager = SessionManagerImpl(queries, scope, clock, GlobalMarkerScope({ store }), minBackgroundTimeMs = 100)
        // as SessionManagerObserver on start and stop
        fun foreground(at: Long) { clock.now = at; manager.purgeInactive(); manager.update() }
        fun background(at: Long) { clock.now = at; manager.purgeInactive(); manager.pause() }

        foreground(1_000)
        val first = runBlocking { manager.getCurrentSessionId() }
        background(2_000)
        foreground(2_050)
        // The background lasted 50 ms (2 000 to 2 050), under the 100 ms minimum, so the same row
        // stays active.
        assertEquals(first, queries.selectActive().executeAsOne().uuid)
        background(3_000)
        // The background lasted 200 ms (3 000 to 3 200). That ends the first session and starts a
        // new one dated at the foreground time.
        foreground(3_200)
        val second = queries.selectActive().executeAsOne()
        assertNotEquals(first, second.uuid)
        assertEquals(3_200L, second.startDate)
        // The AppSession marker is written asynchronously, so the test idles for it and for the
        // manager's current id to catch up.
        assertTrue(idleUntil { store.events.any { it.name == "AppSession" } })
        assertTrue(idleUntil { runBlocking { manager.getCurrentSessionId() } == second.uuid })
        background(4_000)
        // Idles 300 ms before calling single, so a marker written late by this last background
        // would make single fail. The one marker spans 1 000 to 3 000, from the first foreground
        // to the pause that began the long gap.
        idleUntil(300) { false }
        val marker = store.events.single { it.name == "AppSession" }
        assertEquals(1_000L, marker.startTimeMs)
        assertEquals(3_000L, marker.endTimeMs)
    }

    @Test
    fun sessionSqlPauseKeepsActiveAndEndOlderThanEndsOnlyPastTheDuration() {
        val queries = newDatabase().sessionQueries
        // On the empty table this call inserts "a" as the active session.
        queries.endOlderThan(1_000, 100, "a")
        // no end time yet: never ended, however late
        queries.endOlderThan(99_000, 100, "b")
        // Each pause sets the active row's endDate and the later call overwrites it, so "a" ends
        // at 2 500. purgeInactive leaves the active row in place.
        queries.pause(2_000)
        queries.pause(2_500)
        queries.purgeInactive()
        val a = queries.selectActive().executeAsOne()
        assertEquals("a" to 2_500L, a.uuid to a.endDate)
        queries.endOlderThan(2_600, 100, "c")
        assertEquals("a", queries.selectActive().executeAsOne().uuid)
        // 2 600 is exactly 100 past 2 500, which is not over the limit, so "a" stays active. 2 601
        // is 101 past, so "a" ends and "d" becomes active.
        queries.endOlderThan(2_601, 100, "d")
        assertEquals("d", queries.selectActive().executeAsOne().uuid)
        assertEquals("a", queries.selectLastInactive().executeAsOne().uuid)
        // with two ended sessions kept, the last one ended is returned
        queries.pause(3_000)
        // "d" was paused at 3 000, and 3 101 is 101 past that, so "d" ends and "e" starts. Of the
        // two ended rows, "a" and "d", the later "d" is returned.
        queries.endOlderThan(3_101, 100, "e")
        assertEquals("d", queries.selectLastInactive().executeAsOne().uuid)
    }

    @Test
    fun markersReachThePageAndAreClearedOnlyOnItsConfirmation() {
        val site = serveSite()
        val activity = launchMain().get()
        val tab = firstTabOrNull(activity)!!
        val bridge = tab.engine.internalBridgeJsInterface
        val webView = shadowOf(tab.engine.webView)
        // Takes the last evaluated script only if it mentions nativeAiltnEventPayload. The text
        // between "detail: " and the final " }));" is parsed as JSON.
        fun sentPayload(): JSONObject? = webView.lastEvaluatedJavascript?.takeIf { it.contains("nativeAiltnEventPayload") }
            ?.let { JSONObject(it.substringAfter("detail: ").substringBeforeLast(" }));")) }
        // Waits for a payload whose txnId differs from after, then returns its event names.
        // Passing the previous txnId forces a wait for a new dispatch.
        fun nextPayload(after: String?): List<String> {
            assertTrue(idleUntil { sentPayload()?.getString("txnId").let { it != null && it != after } })
            val events = sentPayload()!!.getJSONArray("events")
            return (0 until events.length()).map { events.getJSONObject(it).getString("name") }
        }

        // A marker recorded before the page plays is sent once it does.
        runBlocking { GlobalServices.markerScope.mark(GlobalMarker.IsCommunitySelected) }
        playPage(activity, menuJson("Home"))
        assertTrue("IsCommunitySelected" in nextPayload(null))
        val first = sentPayload()!!.getString("txnId")
        // Confirming the upload with its txnId removes the sent events from the store.
        bridge.ailtnUploadComplete(first)
        assertTrue(GlobalServices.communityEventStoreManager.events.none { it.name == "IsCommunitySelected" })

        runBlocking { GlobalServices.markerScope.mark(GlobalMarker.SendEventLogs) }
        bridge.webAppPageLoadDone(true)
        // Of the two names, only SendEventLogs is sent again; the confirmed IsCommunitySelected is
        // not resent.
        assertEquals(listOf("SendEventLogs"), nextPayload(first).filter { it == "SendEventLogs" || it == "IsCommunitySelected" })
        val second = sentPayload()!!.getString("txnId")
        // A failed upload keeps the events, so the next page-load-done sends SendEventLogs again
        // under a new txnId.
        bridge.ailtnUploadFailed("offline")
        bridge.webAppPageLoadDone(true)
        assertTrue("SendEventLogs" in nextPayload(second))
        site.shutdown()
    }
}
