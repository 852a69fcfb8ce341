package com.obnerex.community.sdk

import android.content.Context
import com.obnerex.community.R

/**
 * Defines each of the dev actions that we have in our Dev Menu
 * @param title - String resource to display in the menu
 * @param icon - Icon to display in the dev menu for this action
 * @param shouldDismissMenu - Determines if tapping the option should dismiss the menu
 */
enum class DevAction(val title: Int, val icon: Int, val shouldDismissMenu: Boolean) {
    /**
     * Declaration order is the order values() returns, so if two titles resolve to the same text,
     * the earlier entry wins in getWithIcon.
     */
    SendFeedback(title = R.string.send_feedback_title, icon = R.drawable.ic_send_feedback, shouldDismissMenu = true),
    RevokeAccessToken(title = R.string.revoke_access_title, icon = R.drawable.ic_revoke_access_token, shouldDismissMenu = false),
    CrashApp(title = R.string.crash_app_title, icon = R.drawable.ic_crash_app_icon, shouldDismissMenu = true),
    ShowBuildInfo(title = R.string.show_build_info_title, icon = R.drawable.ic_show_build_info_icon, shouldDismissMenu = true),
    Logout(title = R.string.biometric_logout, icon = R.drawable.ic_logout_icon, shouldDismissMenu = true),
    PlaygroundSelector(title = R.string.select_experience_site_title, icon = R.drawable.ic_select_community, shouldDismissMenu = true),
    UrlManagement(title = R.string.url_management_title, icon = R.drawable.ic_url_management_icon, shouldDismissMenu = true),
    /**
     * Shares its icon with PlaygroundSelector, like the test actions that reuse the date picker
     * icon, so an icon cannot identify an action.
     */
    SandboxSwitcher(title = R.string.switch_community_title, icon = R.drawable.ic_select_community, shouldDismissMenu = true),

    // Test Date Picker
    TestDatePicker(title = R.string.test_date_picker_title, icon = R.drawable.ic_test_datepicker_icon, shouldDismissMenu = false),

    // Test Login prompt
    TestPromptForLogin(title = R.string.test_login_prompt_title, icon = R.drawable.ic_test_datepicker_icon, shouldDismissMenu = false),

    // Test Snackbar
    TestSnackbar(title = R.string.test_snackbar_title, icon = R.drawable.ic_test_datepicker_icon, shouldDismissMenu = false),

    // Hide Debug Button For This Session
    HideButtonForThisSession(title = R.string.hide_fab_button_title, icon = R.drawable.ic_hide_fab_menu_icon, shouldDismissMenu = true),

    // Show Prominent Disclosure Dialog
    ProminentDisclosure(title = R.string.show_prominent_disclosures_title, icon = R.drawable.ic_test_datepicker_icon, shouldDismissMenu = true),

    // For Empty Dev Menu
    EmptyAction(title = R.string.empty_action_title, icon = R.drawable.ic_dev_menu_empty_action, shouldDismissMenu = false);

    companion object {
        /**
         * Matches on the localized title text, so the caller must pass a string resolved from the
         * same resources and locale. With no match, first throws NoSuchElementException rather
         * than returning null.
         */
        fun getWithIcon(context: Context, title: String): DevAction {
            return values().first { context.getString(it.title) == title }
        }
    }
}
