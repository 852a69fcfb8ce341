/*
 * Runs the main screen under Robolectric with a replaced facade and checks three things: the order
 * in which permission disclosures appear, what pressing their buttons asks of the system, and what
 * each answer leaves behind. launch swaps in a configuration that keeps the shipped facade but
 * overrides the push and permission lists, then logs in and opens the screen. The helpers read the
 * disclosure fragment, press its buttons and feed results back through the activity as the system
 * would. locationRules checks the plain selection of location permissions and their usage texts.
 * It needs no screen.
 */
package com.obnerex.community.permissions

import android.Manifest.permission.*
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager.*
import android.view.View
import androidx.lifecycle.MutableLiveData
import com.obnerex.community.*
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.activity.model.PermissionUiAction
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.prominentdisclosures.DisclosureSource
import com.obnerex.community.service.PlayPubFacadeService
import com.salesforce.obnerex.facade.api.*
import com.salesforce.obnerex.facade.api.UserPermissionTypeCompat.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Through `by shipped`, every other facade value is kept and only the three listed members are
 * overridden. The replacement is set before logIn and launchMain, so both already see it. The
 * controller is returned so that a test can recreate the activity.
 */
private fun launch(mc: List<MarketingCloudPushCompat>, permissions: List<UserPermissionCompat>): ActivityController<CommunitiesWebviewActivity> {
    val shipped = PlayPubFacadeService.facade
    PlayPubFacadeService.replacement = object : FacadeCompat by shipped {
        override val salesforcePush = SalesforcePushCompat(true, "sender")
        override val marketingCloudPushes = mc
        override val userPermissions = permissions
    }
    logIn()
    return launchMain().also { playPage(it.get(), null) }
}

/** The disclosure on screen, by its permission's code; null when none shows. */
private fun disclosed(activity: CommunitiesWebviewActivity): Int? {
    // Idles first so that the change made by the previous step reaches the screen.
    idleFor(200)
    // The permission code is returned only while the disclosure view is VISIBLE. A listed
    // disclosure whose view is hidden gives null.
    val shown = activity.fragmentContainer.disclosures.view?.visibility == View.VISIBLE
    return GlobalServices.prominentDisclosureManager.currentDisclosures.firstOrNull()?.permission?.code()?.takeIf { shown }
}

/**
 * requireView throws when the disclosure fragment has no view, so pressing while nothing is shown
 * fails the test.
 */
private fun press(activity: CommunitiesWebviewActivity, id: Int) =
    activity.fragmentContainer.disclosures.requireView().findViewById<View>(id).performClick()

/** The system's answer, as a device delivers it. */
private fun answer(activity: CommunitiesWebviewActivity, code: Int, names: Array<String>, vararg results: Int) {
    // Robolectric dispatches the names and results under the platform's
    // "@android:requestPermissions:" key, the way a permission dialog does, so they reach the
    // activity's permission result handling for that request code.
    val data = Intent().putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, names).putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, results)
    shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", code, Activity.RESULT_OK, data)
}

@RunWith(RobolectricTestRunner::class)
class PermissionsTest {
    @Test fun afterLoginTheNotificationThenTheLocationAreDisclosedAskedAndAnswered() {
        val site = serveSite()
        val mc = MarketingCloudPushCompat("mcApp", "token", "sender", "http://localhost:8080/mc", "mid", true)
        val activity = launch(listOf(mc), listOf(UserPermissionCompat(FINE_LOCATION, "en", "Finds events near you"),
            UserPermissionCompat(BACKGROUND_LOCATION, "en", ""))).get()
        // 50000 is the notification disclosure's code. Nothing is requested from the system until
        // its Continue button is pressed.
        assertTrue(idleUntil { disclosed(activity) == 50000 })
        assertNull(shadowOf(activity).lastRequestedPermission)
        press(activity, R.id.pdContinueButton)
        assertEquals(listOf(POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        // A granted answer turns on pushEnabled in the marketing_cloud preferences. appId is
        // written later, so the test waits for it with assertSoon.
        answer(activity, 50000, arrayOf(POST_NOTIFICATIONS), PERMISSION_GRANTED)
        assertTrue(idleUntil { activity.viewModel.postNotificationsUiAction.value == PermissionUiAction.ShowGranted })
        val prefs = activity.getSharedPreferences("marketing_cloud", Context.MODE_PRIVATE)
        assertTrue(prefs.getBoolean("pushEnabled", false))
        assertSoon("mcApp") { prefs.getString("appId", null) }
        // the location: coarse and fine, both told to go to Marketing Cloud too
        assertEquals(40000, disclosed(activity))
        val infos = GlobalServices.prominentDisclosureManager.currentDisclosures
        // Only FINE_LOCATION is configured, so the coarse text falls back to the fine one (see
        // locationRules). The list therefore holds "Finds events near you" twice.
        assertEquals(listOf("Finds events near you", "Finds events near you"), infos.flatMap { it.usages })
        assertTrue(infos.all { DisclosureSource.MARKETING_CLOUD in it.sources })
        press(activity, R.id.pdContinueButton)
        val asked = shadowOf(activity).lastRequestedPermission
        // A single request asks for both permissions under 40000, the location disclosure's code.
        assertEquals(listOf(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION) to 40000, asked.requestedPermissions.toList() to asked.requestCode)
        // the location's answer ends its flow (the background location comes next), not the notification's
        shadowOf(activity.application).grantPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION)
        answer(activity, 40000, asked.requestedPermissions, PERMISSION_GRANTED, PERMISSION_GRANTED)
        assertEquals(40001, disclosed(activity))
        assertEquals(PermissionUiAction.ShowGranted, activity.viewModel.postNotificationsUiAction.value)
        // After the skip no disclosure remains, because BACKGROUND_LOCATION was the last
        // configured permission.
        press(activity, R.id.pdSkipButton)
        assertNull(disclosed(activity))
        // geofence push once the location is held and the device's location settings answer
        shadowOf(activity).callOnActivityResult(50400, 0, null)
        assertTrue(idleUntil { prefs.getBoolean("geofenceEnabled", false) })
        site.shutdown()
    }

    @Test fun locationRules() {
        fun p(type: UserPermissionTypeCompat, text: String = "") = UserPermissionCompat(type, "en", text)
        // firstUnifiedLocationOrNull prefers FINE over COARSE whatever the list order, and COARSE
        // over the generic LOCATION. It ignores BACKGROUND_LOCATION entirely.
        assertEquals(FINE_LOCATION, listOf(p(COARSE_LOCATION), p(LOCATION), p(FINE_LOCATION)).firstUnifiedLocationOrNull()?.type)
        assertEquals(COARSE_LOCATION, listOf(p(LOCATION), p(COARSE_LOCATION)).firstUnifiedLocationOrNull()?.type)
        assertNull(listOf(p(BACKGROUND_LOCATION)).firstUnifiedLocationOrNull())
        val all = listOf(p(LOCATION, "l"), p(FINE_LOCATION, "f"), p(COARSE_LOCATION, "c"))
        // Each text prefers its own type, giving "c" and "f". With no coarse entry, the coarse
        // text falls back to the fine one ("f"). With no fine entry, the fine text falls back to
        // LOCATION ("l"), and it is null when neither exists.
        assertEquals("c" to "f", all.coarseLocationUserPermissionUsageTextOrNull() to all.fineLocationUserPermissionUsageTextOrNull())
        assertEquals("f", listOf(p(LOCATION, "l"), p(FINE_LOCATION, "f")).coarseLocationUserPermissionUsageTextOrNull())
        val coarse = listOf(p(COARSE_LOCATION, "c"))
        assertEquals("l" to null, (coarse + p(LOCATION, "l")).fineLocationUserPermissionUsageTextOrNull() to coarse.fineLocationUserPermissionUsageTextOrNull())
        // an empty description gives way to the Marketing Cloud or default text (provideAlternativeIfEmpty)
        val app = GlobalServices.application
        // The coarse description is empty, so the flag picks the text: true gives
        // pd_coarse_location_usage_marketing_cloud and false gives
        // pd_coarse_location_usage_default.
        val usages = { mc: Boolean -> UnifiedLocationPermission(listOf(p(COARSE_LOCATION)), MutableLiveData(mc)).buildDisclosureInfo(app).flatMap { it.usages } }
        assertEquals(listOf(R.string.pd_coarse_location_usage_marketing_cloud, R.string.pd_coarse_location_usage_default).map(app::getString),
            usages(true) + usages(false))
    }
}

/** In its own class: the app's managers keep the configuration they first read. */
@RunWith(RobolectricTestRunner::class)
class NotificationDenialTest {
    @Test fun aDeniedNotificationShowsAndWithoutLocationNothingMoreIsAsked() {
        val site = serveSite()
        // With no push items and no permissions configured, the notification disclosure is the
        // only one that can appear.
        val controller = launch(emptyList(), emptyList())
        assertTrue(idleUntil { disclosed(controller.get()) == 50000 })
        // a new main screen (the device turned) asks again, and its disclosure shows
        val activity = controller.recreate().get()
        // playPage runs only after the recreated screen has its first tab.
        assertTrue(idleUntil { firstTabOrNull(activity) != null })
        playPage(activity, null)
        assertTrue(idleUntil { disclosed(activity) == 50000 })
        press(activity, R.id.pdContinueButton)
        val asked = shadowOf(activity).lastRequestedPermission
        // A denied answer sets ShowDenied. With no location configured, no disclosure follows and
        // nothing more is requested; assertSame checks this by the identity of the last request
        // object.
        answer(activity, 50000, arrayOf(POST_NOTIFICATIONS), PERMISSION_DENIED)
        assertTrue(idleUntil { activity.viewModel.postNotificationsUiAction.value == PermissionUiAction.ShowDenied })
        assertNull(disclosed(activity))
        assertSame(asked, shadowOf(activity).lastRequestedPermission)
        site.shutdown()
    }
}
