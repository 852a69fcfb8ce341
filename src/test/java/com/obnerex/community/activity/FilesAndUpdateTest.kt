/*
 * Robolectric tests of the main activity's download handling, of file chooser results and of when
 * the in-app update check runs. Each test launches the activity against a local site and plays the
 * page's bootstrap through the bridge. It then drives a WebView callback or a fake update manager
 * and polls the main looper until the expected effect shows.
 */
package com.obnerex.community.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.install.model.AppUpdateType
import com.obnerex.community.*
import com.obnerex.community.service.PlayPubVersionUpdateService
import org.junit.Assert.*
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class FilesAndUpdateTest {

    /**
     * Created with each test instance, so every test gets a fresh server on port 8080; stopSite
     * shuts it down so the next test can bind the port again.
     */
    private val site = serveSite()

    @After
    fun stopSite() = site.shutdown()

    @Test
    fun downloadShowsItsNoticeOneOfTheSiteAsksAGuestToLogIn() {
        val activity = launchMain().get()
        playPage(activity, null)
        val listener = (shadowOf(firstTabOrNull(activity)!!.engine.webView) as ShadowWebView).downloadListener
        // A file on a foreign host only brings the download notice bar.
        listener.onDownloadStart("https://files.example.com/report.pdf", USER_AGENT, null, "application/pdf", 10)
        assertTrue(idleUntil { barTexts(activity.binding.coordinator) == listOf("Download started") })
        // A file under the site, while no user is logged in, must send the guest to the login
        // activity instead.
        listener.onDownloadStart("http://localhost:8080/s/sfc/servlet/report.pdf", USER_AGENT, null, "application/pdf", 10)
        assertTrue(idleUntil { shadowOf(activity).peekNextStartedActivity()?.component?.className == CommunitiesLoginActivity::class.java.name })
    }

    @Test
    fun fileChooserResultReachesTheChooserThatAsked() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val activity = launchMain().get()
        playPage(activity, null)
        val engine = firstTabOrNull(activity)!!.engine
        var chosen: Array<Uri>? = null
        // The callback records the Uris the chooser delivers; the params argument is left null.
        engine.webChromeClient.onShowFileChooser(engine.webView, { chosen = it }, null)
        val request = shadowOf(activity).nextStartedActivityForResult
        // The chooser must be started for a result with this request code, and the result below is
        // sent back under it.
        assertEquals(1523, request.requestCode)
        val file = Uri.parse("content://media/7")
        // The activity's result has to reach the callback the page passed in, not some other
        // pending chooser.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(file))
        assertTrue(idleUntil { chosen != null })
        assertEquals(listOf(file), chosen!!.toList())
    }

    @Test
    fun offeredUpdateIsCheckedAfterBootstrapRequestedAndResumed() {
        val requests = mutableListOf<Int>()
        // Records each request code the app passes, then lets the fake run the flow as usual.
        val store = object : FakeAppUpdateManager(RuntimeEnvironment.getApplication()) {
            override fun startUpdateFlowForResult(info: AppUpdateInfo, type: Int, activity: Activity, requestCode: Int): Boolean {
                requests += requestCode
                return super.startUpdateFlowForResult(info, type, activity, requestCode)
            }
        }
        // Offers an immediate update to version code 2 before the activity starts.
        store.setUpdateAvailable(2, AppUpdateType.IMMEDIATE)
        PlayPubVersionUpdateService.appUpdateManager = store
        val controller = launchMain()
        idleFor(300)
        // Nothing may be requested while the page has not bootstrapped, even after 300 ms.
        assertEquals("not before bootstrap", emptyList<Int>(), requests)
        playPage(controller.get(), null)
        assertTrue(idleUntil { store.isImmediateFlowVisible })
        // Exactly one flow started, with this request code.
        assertEquals(listOf(67892), requests)
        // With the update accepted and downloading, pause and resume must check again and start
        // the flow a second time.
        store.userAcceptsUpdate(); store.downloadStarts()
        controller.pause().resume()
        assertTrue(idleUntil { requests.size == 2 })
    }
}
