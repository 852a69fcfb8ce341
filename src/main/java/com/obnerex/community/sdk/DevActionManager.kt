/*
 * Builds and runs the developer menu. The SDK asks [getDevActions] for a title-ordered map of
 * handlers, and each handler switches on its [DevAction] to open a dialog, toast, snackbar or
 * other test step, with the activity when one is given and the application context otherwise. Site
 * switching goes through AppServices and recreates the activity. URL management works on the
 * sqldelight url table, and every edit, add or cancel reopens the list so it shows fresh rows.
 * Build facts come out of [getDevSupportInfo] as a flat label/value list that [showBuildInfo]
 * pairs up again.
 */
package com.obnerex.community.sdk

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.google.android.material.snackbar.Snackbar
import com.mobilecommunities.facade.extensions.isPlayground
import com.obnerex.community.R
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.activity.hideFabMenu
import com.obnerex.community.activity.promptForLogin
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.data.Logger
import com.obnerex.community.data.Url
import com.obnerex.community.feedback.APP_CENTER_URL
import com.obnerex.community.feedback.AppCenterLogUploader
import com.obnerex.community.feedback.LocalLogConsumer
import com.obnerex.community.feedback.UploadResult
import com.obnerex.community.permissions.CameraPermission
import com.obnerex.community.scopes.AppScope
import com.obnerex.community.service.AppServices
import com.obnerex.community.service.PlayPubServices
import com.obnerex.community.service.Site
import com.salesforce.androidsdk.accounts.UserAccount
import com.salesforce.androidsdk.app.SalesforceSDKManager.DevActionHandler
import java.util.Calendar
import kotlinx.coroutines.launch

/**
 * The developer menu: whether it is on, its entries (one handler per [DevAction], titled by its
 * string) and the build facts it shows.
 *
 * Dev support is on in a debuggable build; hiding the menu button turns it off for the rest of
 * the process.
 */
class DevActionManager(
    private val application: Application,
    private val logger: Logger,
) {
    /**
     * The FLAG_DEBUGGABLE bit of the app's flags, read once when the manager is created.
     */
    private val devSupportEnabled: Boolean = (application.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    /**
     * The log upload endpoint of Send Feedback.
     */
    var appCenterUrl: String = APP_CENTER_URL

    /**
     * Set only by HideButtonForThisSession and never cleared on this instance.
     */
    private var hiddenForSession = false

    /**
     * False as soon as the build is not debuggable or the button was hidden.
     */
    val isDevSupportEnabled: Boolean get() = devSupportEnabled && !hiddenForSession

    /**
     * Each [DevAction] by its title, then the SDK's own entries whose titles are not taken.
     */
    suspend fun getDevActions(
        frontActivity: Activity?,
        superActions: LinkedHashMap<String, DevActionHandler>
    ): LinkedHashMap<String, DevActionHandler> {
        // LinkedHashMap keeps insertion order, so the menu shows this app's entries in DevAction
        // declaration order, then the SDK's entries in their own order.
        val actions = LinkedHashMap<String, DevActionHandler>()
        DevAction.values().forEach { action ->
            actions[application.getString(action.title)] = handler(frontActivity, action)
        }
        // putIfAbsent keeps this app's handler when an SDK entry has the same title.
        superActions.forEach { (title, handler) -> actions.putIfAbsent(title, handler) }
        return actions
    }

    /**
     * Label and value pairs, in turn.
     */
    fun getDevSupportInfo(): List<String> {
        // The list alternates label and value, 12 items in all, so chunked(2) in showBuildInfo
        // always yields whole pairs; the sites value joins URLs with the default ", " separator.
        val facade = GlobalServices.facade
        return listOf(
            "App name", facade.appName,
            "App id", facade.appId,
            "Version", "${facade.version} (${facade.versionCode})",
            "Build type", if (isPlayground(facade)) "Playground" else "Publisher",
            "Active site", AppServices.sites.active.value?.url ?: "none",
            "Sites", AppServices.sites.all().joinToString { it.url },
        )
    }

    /**
     * Each DevAction gets its own handler; the activity is kept as given, which may be null,
     * because some branches act only on a particular activity type.
     */
    private fun handler(activity: Activity?, action: DevAction): DevActionHandler = object : DevActionHandler {
        override fun onSelected() {
            logger.i("Dev menu: ${action.name}")
            // Dialogs and toasts use the activity when there is one, else the application context.
            val context: Context = activity ?: application
            when (action) {
                DevAction.SendFeedback -> sendFeedback(context)
                DevAction.RevokeAccessToken -> revokeAccessToken(context)
                // Throwing inside onSelected is the whole point of this entry: it crashes the app
                // with a known message.
                DevAction.CrashApp -> throw RuntimeException(context.getString(R.string.crash_app_message))
                DevAction.ShowBuildInfo -> showBuildInfo(context)
                // Logout suspends, so it runs in AppScope on the main dispatcher.
                DevAction.Logout -> AppScope.launch { GlobalServices.userManager.logout(activity) }
                DevAction.PlaygroundSelector -> selectSite(activity, context)
                DevAction.UrlManagement -> showUrls(context)
                DevAction.SandboxSwitcher -> switchSite(activity, context)
                DevAction.TestDatePicker -> testDatePicker(context)
                // When the left side is null, e.g. the activity is not a
                // CommunitiesWebviewActivity, the user manager starts the login activity instead.
                DevAction.TestPromptForLogin ->
                    (activity as? CommunitiesWebviewActivity)?.promptForLogin(true) ?: GlobalServices.userManager.login(context)
                DevAction.TestSnackbar -> testSnackbar(activity, context)
                DevAction.HideButtonForThisSession -> {
                    // This makes isDevSupportEnabled false; hideFabMenu() yields a function that
                    // is then invoked to hide the button now.
                    hiddenForSession = true
                    (activity as? CommunitiesWebviewActivity)?.hideFabMenu()?.invoke()
                }
                // Only a FragmentActivity can show the disclosure; any other activity, or none,
                // makes this a no-op.
                DevAction.ProminentDisclosure -> (activity as? FragmentActivity)?.let {
                    GlobalServices.prominentDisclosureManager.show(it, CameraPermission(null)) {
                        logger.i("Dev menu: the prominent disclosure was continued")
                    }
                }
                DevAction.EmptyAction -> toast(context, context.getString(R.string.empty_action_message))
            }
        }
    }

    private fun sendFeedback(context: Context) {
        // The toast shows at once, before the upload suspends.
        toast(context, context.getString(R.string.send_feedback_uploading))
        AppScope.launch {
            // The uploader is built per send, so it picks up the current appCenterUrl.
            val uploader = AppCenterLogUploader(application, logger, GlobalServices.facade, LocalLogConsumer(), GlobalServices.markerScope, appCenterUrl)
            // The builder is prepared before the upload; each result branch only adds its message,
            // and Ok also adds an Open button.
            val builder = AlertDialog.Builder(context).setTitle(R.string.send_feedback_title)
                .setPositiveButton(R.string.dev_menu_ok, null)
            when (val result = uploader.upload()) {
                is UploadResult.Ok -> builder
                    .setMessage(context.getString(R.string.send_feedback_success, result.id.toString(), result.uri.toString()))
                    .setNeutralButton(R.string.dev_menu_open) { _, _ -> openLink(context, result.uri.toString()) }
                is UploadResult.Error -> builder.setMessage(context.getString(R.string.send_feedback_failure, result.errorMessage.toString()))
                is UploadResult.ParseError -> builder.setMessage(context.getString(R.string.send_feedback_failure, result.t.message.toString()))
            }
            // The upload resumes on the main dispatcher of AppScope, so the dialog is shown from
            // the main thread.
            builder.show()
        }
    }

    private fun openLink(context: Context, link: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        // A non-Activity context can only start an activity in a new task, so the flag is added
        // then.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /**
     * Stores the account without its access token, so the next call has to refresh the session.
     */
    @Suppress("DEPRECATION")
    private fun revokeAccessToken(context: Context) {
        // Without a stored account there is nothing to revoke, and the user only gets a toast.
        val accounts = GlobalServices.sdkManager.getUserAccountManager()
        val account = accounts.currentUser
        if (account == null) {
            toast(context, context.getString(R.string.revoke_access_none))
            return
        }
        // The stored copy is rebuilt from the account bundle minus AUTH_TOKEN, so the account
        // stays but its token is gone.
        accounts.storeAccount(UserAccount(account.toBundle().apply { remove(UserAccount.AUTH_TOKEN) }))
        // The refresh makes the user manager re-read the stored account, which now has no token.
        AppScope.launch { GlobalServices.userManager.refresh() }
        toast(context, context.getString(R.string.revoke_access_done))
    }

    private fun showBuildInfo(context: Context) {
        // E.g. ["App name", "A", "App id", "B"] becomes "App name: A\nApp id: B".
        val message = getDevSupportInfo().chunked(2).joinToString("\n") { (label, value) -> "$label: $value" }
        AlertDialog.Builder(context).setTitle(R.string.show_build_info_title).setMessage(message)
            .setPositiveButton(R.string.dev_menu_ok, null).show()
    }

    /**
     * Lists the registered sites; the chosen one becomes active and the main screen starts over on it.
     */
    private fun selectSite(activity: Activity?, context: Context) {
        // The list is read once, so the tapped index maps into this same snapshot even if the
        // sites change while the dialog is open.
        val sites = AppServices.sites.all()
        AlertDialog.Builder(context).setTitle(R.string.select_experience_site_title)
            .setItems(sites.map { it.url }.toTypedArray()) { _, which -> activate(activity, context, sites[which]) }
            .setNegativeButton(R.string.dev_menu_close, null).show()
    }

    /**
     * Switches to the next registered site after the active one, e.g. from the community to its sandbox.
     */
    private fun switchSite(activity: Activity?, context: Context) {
        // Trace: with 3 sites and the active one at index 2, (2 + 1) % 3 = 0 picks the first. With
        // no active match, index is -1 and 0 picks the first. With a single active site, takeIf
        // gives null and the toast shows. With no sites, getOrNull(0) gives null.
        val sites = AppServices.sites.all()
        val index = sites.indexOfFirst { it.id == AppServices.sites.active.value?.id }
        val next = sites.getOrNull((index + 1) % sites.size.coerceAtLeast(1))?.takeIf { index < 0 || sites.size > 1 }
        if (next == null) {
            toast(context, context.getString(R.string.switch_community_none))
            return
        }
        activate(activity, context, next)
    }

    private fun activate(activity: Activity?, context: Context, site: Site) {
        // The active site is set before the activity is recreated, so the new screen loads on the
        // new site; with no activity only the toast follows.
        AppServices.mutableSites.setActive(site.id)
        toast(context, context.getString(R.string.switch_community_done, site.url))
        activity?.recreate()
    }

    /**
     * The stored URL destinations: choose one to change its destination or delete it, or add one.
     */
    private fun showUrls(context: Context) {
        // Each opening queries the table again, which is why the edit and add dialogs come back
        // here.
        val queries = PlayPubServices.database.urlQueries
        val urls: List<Url> = queries.getAll().executeAsList()
        val builder = AlertDialog.Builder(context).setTitle(R.string.url_management_title)
            .setPositiveButton(R.string.url_management_add) { _, _ -> addUrl(context) }
            .setNegativeButton(R.string.dev_menu_close, null)
        if (urls.isEmpty()) {
            builder.setMessage(R.string.url_management_empty)
        } else {
            // Each row reads "value → destination".
            builder.setItems(urls.map { "${it.value_} → ${it.destination}" }.toTypedArray()) { _, which ->
                editUrl(context, urls[which])
            }
        }
        builder.show()
    }

    private fun editUrl(context: Context, url: Url) {
        val queries = PlayPubServices.database.urlQueries
        // The delete label comes after the destinations, so with 5 destinations indices 0 to 4
        // choose a destination and index 5 deletes.
        val choices = URL_DESTINATIONS + context.getString(R.string.url_management_delete)
        AlertDialog.Builder(context).setTitle(url.value_)
            .setItems(choices.toTypedArray()) { _, which ->
                if (which < URL_DESTINATIONS.size) {
                    queries.updateDestination(URL_DESTINATIONS[which], url.id)
                } else {
                    queries.deleteById(url.id)
                }
                showUrls(context)
            }
            .setNegativeButton(R.string.dev_menu_close) { _, _ -> showUrls(context) }
            .show()
    }

    private fun addUrl(context: Context) {
        // The typed value is trimmed when OK is tapped, before the empty check.
        val input = EditText(context).apply { setHint(R.string.url_management_value_hint) }
        AlertDialog.Builder(context).setTitle(R.string.url_management_add).setView(input)
            .setPositiveButton(R.string.dev_menu_ok) { _, _ ->
                val value = input.text.toString().trim()
                // An empty entry inserts nothing and goes back to the list.
                if (value.isEmpty()) {
                    showUrls(context)
                    return@setPositiveButton
                }
                // The destination is chosen in a second dialog; only that choice inserts the row.
                AlertDialog.Builder(context).setTitle(R.string.url_management_destination_title)
                    .setItems(URL_DESTINATIONS.toTypedArray()) { _, which ->
                        PlayPubServices.database.urlQueries.insert(null, value, URL_DESTINATIONS[which])
                        showUrls(context)
                    }
                    .setNegativeButton(R.string.dev_menu_close) { _, _ -> showUrls(context) }
                    .show()
            }
            .setNegativeButton(R.string.dev_menu_close) { _, _ -> showUrls(context) }
            .show()
    }

    private fun testDatePicker(context: Context) {
        val today = Calendar.getInstance()
        // Calendar months count from 0, so month + 1 is printed; January (month 0) shows as 01.
        DatePickerDialog(context, { _, year, month, day ->
            toast(context, context.getString(R.string.test_date_picker_picked, "%04d-%02d-%02d".format(year, month + 1, day)))
        }, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)).show()
    }

    private fun testSnackbar(activity: Activity?, context: Context) {
        // The activity's coordinator layout is used first, then its content view; with no
        // activity, or neither view, a toast shows instead.
        val view: View? = (activity as? CommunitiesWebviewActivity)?.binding?.coordinator
            ?: activity?.findViewById(android.R.id.content)
        if (view != null) {
            Snackbar.make(view, R.string.test_snackbar_message, Snackbar.LENGTH_LONG).show()
        } else {
            toast(context, context.getString(R.string.test_snackbar_message))
        }
    }

    /**
     * Every message in this menu is a short toast.
     */
    private fun toast(context: Context, text: String) = Toast.makeText(context, text, Toast.LENGTH_SHORT).show()

    /**
     * The dialogs turn a tapped index into an entry of URL_DESTINATIONS, so the order of this list
     * fixes which row means which destination.
     */
    companion object {
        /**
         * The destinations a stored URL can have, as ManagedUrlManager reads them.
         */
        val URL_DESTINATIONS = listOf("WithinApp", "External", "ExternalBrowser", "InAppBrowser", "SharedCookie")
    }
}
