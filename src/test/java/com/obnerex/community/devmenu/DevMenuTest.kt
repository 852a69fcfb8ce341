/*
 * Robolectric tests of the developer menu: in a debuggable build the floating button opens a list
 * dialog whose items run the DevAction entries. Three helpers walk the dialogs. next waits for a
 * showing dialog other than the previous one, items reads a dialog's list labels, and pick clicks
 * a label and returns the dialog that follows. Each test gets a freshly served site from the field
 * and shuts it down after the test; the feedback tests also run their own MockWebServer for
 * uploads.
 */
package com.obnerex.community.devmenu

import android.app.AlertDialog
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.pm.ApplicationInfo
import android.util.Base64
import android.view.View
import android.widget.EditText
import com.obnerex.community.*
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.feedback.AppCenterLogUploader
import com.obnerex.community.feedback.LocalLogConsumer
import com.obnerex.community.feedback.UploadResult
import com.obnerex.community.sdk.DevAction
import com.obnerex.community.sdk.DevActionManager
import com.obnerex.community.service.PlayPubServices
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class DevMenuTest {
    private val site = serveSite()
    private lateinit var activity: CommunitiesWebviewActivity

    @After fun stop() = site.shutdown()

    /**
     * The action manager is held in a private lazy field of the SDK manager; reflection reads the
     * field, and value creates the manager if it does not exist yet.
     */
    private fun devActions() = GlobalServices.sdkManager.javaClass.getDeclaredField("lazyDevActionManager")
        .apply { isAccessible = true }.get(GlobalServices.sdkManager).let { (it as Lazy<*>).value as DevActionManager }

    /** The dialog shown after [prev]. */
    private fun next(prev: AlertDialog?): AlertDialog {
        // The identity check against prev stops the dialog already on screen from counting as the
        // next one.
        idleUntil { ShadowAlertDialog.getLatestAlertDialog().let { it != null && it !== prev && it.isShowing } }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /**
     * A dialog without a list view or adapter counts as having no items.
     */
    private fun items(d: AlertDialog) = (0 until (d.listView?.adapter?.count ?: 0)).map { d.listView.adapter.getItem(it).toString() }

    private fun pick(d: AlertDialog, item: String): AlertDialog {
        // The item must be present, since indexOf returns -1 for a missing label.
        d.listView.performItemClick(null, items(d).indexOf(item), 0)
        return next(d)
    }

    /** Starts the main screen in a debuggable build; the floating button opens the menu. */
    private fun openMenu(): AlertDialog {
        // The debuggable flag is set on the application info before launchMain, so the activity
        // starts in the build that shows the floating button.
        RuntimeEnvironment.getApplication().applicationInfo.apply { flags = flags or ApplicationInfo.FLAG_DEBUGGABLE }
        activity = launchMain().get()
        playPage(activity, menuJson("Home"))
        assertTrue(idleUntil { activity.binding.fabMenu.visibility == View.VISIBLE })
        activity.binding.fabMenu.performClick()
        // With null as prev, any showing dialog is accepted as the menu.
        return next(null)
    }

    @Test fun menuListsEveryActionAndHidesTheButton() {
        val menu = openMenu()
        // Every DevAction's title must appear, and getWithIcon must map each title back to its own
        // action.
        val titles = DevAction.values().map { activity.getString(it.title) }
        assertTrue(items(menu).containsAll(titles))
        DevAction.values().forEach { assertEquals(it, DevAction.getWithIcon(activity, activity.getString(it.title))) }
        menu.listView.performItemClick(null, items(menu).indexOf(activity.getString(DevAction.HideButtonForThisSession.title)), 0)
        // The result of this wait is not asserted; the assertion after it is the check.
        idleUntil { activity.binding.fabMenu.visibility != View.VISIBLE }
        assertEquals(View.GONE, activity.binding.fabMenu.visibility)
        // Hiding the button for the session also turns dev support off.
        assertFalse(GlobalServices.sdkManager.isDevSupportEnabled())
    }

    @Test fun logOutLogsOut() {
        // The user logs in first, so the Logout action has a user to remove.
        logIn()
        val menu = openMenu()
        menu.listView.performItemClick(null, items(menu).indexOf(activity.getString(DevAction.Logout.title)), 0)
        assertTrue(idleUntil { !GlobalServices.userManager.isLoggedIn.value })
        assertNull(GlobalServices.sdkManager.getUserAccountManager().currentUser)
    }

    @Test fun urlManagementAddsChangesAndDeletes() {
        val urls = PlayPubServices.database.urlQueries
        var list = pick(openMenu(), activity.getString(DevAction.UrlManagement.title))
        // The list's positive button opens the input dialog; confirming the URL opens a
        // destination picker.
        list.getButton(BUTTON_POSITIVE).performClick()
        val input = next(list)
        (shadowOf(input).view as EditText).setText("https://example.com/x")
        input.getButton(BUTTON_POSITIVE).performClick()
        list = pick(next(input), "External")
        // Each row reads URL, arrow, destination, and the table holds exactly one row;
        // executeAsOne fails on zero rows or several.
        assertEquals(listOf("https://example.com/x → External"), items(list))
        assertEquals("External", urls.getAll().executeAsOne().destination)
        // Picking the row opens its picker, where a new destination replaces the old one in place.
        list = pick(pick(list, items(list)[0]), "ExternalBrowser")
        assertEquals(listOf("https://example.com/x → ExternalBrowser"), items(list))
        assertEquals("ExternalBrowser", urls.getAll().executeAsOne().destination)
        // Delete empties both the dialog's list and the table.
        list = pick(pick(list, items(list)[0]), "Delete")
        assertEquals(emptyList<String>(), items(list))
        assertTrue(urls.getAll().executeAsList().isEmpty())
    }

    @Test fun sendFeedbackPostsTheLogsAndShowsTheOutcome() {
        val upload = MockWebServer().apply { start() }
        // Responses are served in order: the first upload gets a success body and the second a
        // 503.
        upload.enqueue(MockResponse().setBody("""{"status":"Success"}"""))
        upload.enqueue(MockResponse().setResponseCode(503))
        var menu = openMenu()
        // Uploads are pointed at the mock server before SendFeedback is picked.
        devActions().appCenterUrl = upload.url("/logs").toString()
        val feedback = activity.getString(DevAction.SendFeedback.title)
        val ok = pick(menu, feedback)
        // The posted body is JSON with a jobs array: a managedError entry first, then the log as
        // Base64 without line wraps, which must include the menu's own record of the action.
        val jobs = JSONObject(upload.takeRequest().body.readUtf8()).getJSONArray("jobs")
        assertEquals("managedError", jobs.getJSONObject(0).getString("type"))
        val log = String(Base64.decode(jobs.getJSONObject(1).getString("data"), Base64.NO_WRAP))
        assertTrue(log.contains("Dev menu: SendFeedback"))
        // The success dialog's message carries the crash search address.
        assertTrue(shadowOf(ok).message.contains("https://appcenter.ms/orgs/obnerex/apps/community/crashes/search?q="))

        // The button reopens the menu; next(ok) waits past the success dialog.
        activity.binding.fabMenu.performClick()
        menu = next(ok)
        // The queued 503 comes back as a Server Error message.
        assertTrue(shadowOf(pick(menu, feedback)).message.contains("Server Error"))
        upload.shutdown()
    }

    @Test fun uploadSortsFailures() {
        val upload = MockWebServer().apply { start() }
        // Each call builds a fresh uploader pointed at the mock server; a null answer enqueues
        // nothing.
        fun send(answer: MockResponse?) = runBlocking {
            answer?.let(upload::enqueue)
            AppCenterLogUploader(RuntimeEnvironment.getApplication(), GlobalServices.logger, GlobalServices.facade,
                LocalLogConsumer(), GlobalServices.markerScope, upload.url("/logs").toString()).upload()
        }
        // A 200 body that holds only a state field is sorted as ParseError.
        assertTrue(send(MockResponse().setBody("{\"state\":1}")) is UploadResult.ParseError)
        upload.shutdown()
        // With the server shut down the request cannot connect, and that is sorted as Error rather
        // than ParseError.
        assertTrue(send(null) is UploadResult.Error)
    }
}
