/*
 * Nimbus plugin that asks the Play in-app review API to start a review flow for the host activity.
 * The constructor builds a review launcher and a version datastore. A request first registers the
 * completion callback on AppReviewServiceInstance. It then checks enablement and the optional
 * once-per-version rule, and finally launches the prompt and records the current app version.
 */
package com.salesforce.nimbus.plugin.appreviewservice

import android.app.Activity
import androidx.annotation.VisibleForTesting
import com.google.android.play.core.review.ReviewManagerFactory
import com.salesforce.nimbus.BindablePlugin
import com.salesforce.nimbus.PluginMethodBinding
import com.salesforce.nimbus.SerializablePluginMethodBinding
import com.salesforce.nimbus.platform.EnablementCheckResult
import com.salesforce.nimbus.platform.NimbusLogLevel
import com.salesforce.nimbus.platform.NimbusLogger
import com.salesforce.nimbus.platform.NimbusLoggerUtils
import com.salesforce.nimbus.platform.NimbusNativeService

class AppReviewService(private val activity: Activity, override var loggerDelegate: NimbusLogger?) :
        BindablePlugin, NimbusNativeService,
        AppReviewServiceInterface {

    /**
     * A var rather than a val so tests can replace the Play-backed launcher that the init block
     * creates.
     */
    @VisibleForTesting
    var appReviewLauncher: AppReviewLauncher

    @VisibleForTesting
    var appReviewDataStore: AppReviewDataStore

    init {
        val appReviewManager = ReviewManagerFactory.create(activity)
        appReviewLauncher = AppReviewLauncherImpl(appReviewManager)

        appReviewDataStore = AppReviewDataStoreImpl(getDatastore(activity))
    }

    override var enablementCheck: ((options: Map<String, Any>, callback: (EnablementCheckResult) -> Unit) -> Unit)? = null
    override val pluginId = "AppReviewService"
    /**
     * Computed once at construction from the activity and this class.
     */
    override val pluginVersion = NimbusLoggerUtils.getPluginVersion(activity, javaClass)

    /**
     * The callback is registered before any check, so failures reported through failedAppReview
     * still log, end the Nimbus task and reach the caller.
     */
    override fun requestAppReview(options: AppReviewServiceOptions?, callback: (AppReviewServiceFailure?) -> Unit) {
        nimbusTaskStarted(REQUEST_APP_REVIEW_TASK_NAME)

        AppReviewServiceInstance.setRequestAppReviewCallback { requestAppReviewFailure ->
            if (requestAppReviewFailure != null) {
                // Falls back to message when there is no localized text; either may be null.
                log(REQUEST_APP_REVIEW_TASK_NAME, requestAppReviewFailure.localizedMessage ?: requestAppReviewFailure.message, NimbusLogLevel.ERROR)
                nimbusTaskEnded(REQUEST_APP_REVIEW_TASK_NAME, null, requestAppReviewFailure)
            } else {
                log(REQUEST_APP_REVIEW_TASK_NAME, "Started app review flow. This may or may not show the review dialog based on certain criteria", NimbusLogLevel.DEBUG)
                nimbusTaskEnded(REQUEST_APP_REVIEW_TASK_NAME, null, null)
            }
            // The caller is notified after the task is ended, on both the failure and success
            // paths.
            callback(requestAppReviewFailure)
        }

        // The task name goes into the options map so the enablement check knows which task is
        // asking.
        val checkResult = serviceIsEnabled(mapOf("PluginTaskName" to REQUEST_APP_REVIEW_TASK_NAME))
        if (!checkResult.enabled) {
            AppReviewServiceInstance.failedAppReview(
                    AppReviewServiceFailure("SERVICE_NOT_ENABLED", checkResult.error?.message ?: "Service is not enabled")
            )
            return
        }

        // Comparing with true treats null options or an unset flag as "do not skip".
        if (options?.ignoreIfAlreadyRequestedForCurrentVersion == true) {
            val shouldSkipForCurrentVersion = appReviewDataStore.shouldIgnoreIfAlreadyRequestedForCurrentVersion(
                VersionUtil.getCurrentAppVersion(activity)
            )

            if (shouldSkipForCurrentVersion) {
                AppReviewServiceInstance.failedAppReview(
                    AppReviewServiceFailure(
                        "ALREADY_REQUESTED_FOR_CURRENT_APP_VERSION",
                        "Skipping requesting review as already requested for current version"
                    )
                )
                return
            }
        }

        // The completion lambda is empty, so this method does not handle the launch outcome
        // itself. The version below is stored right after launching, without waiting for the
        // outcome.
        appReviewLauncher.requestPrompt(activity) { }
        // Keep track of the app version for which we requested the app review, even though the
        // review dialog may not be shown to the user in the end
        appReviewDataStore.rememberCurrentVersion(VersionUtil.getCurrentAppVersion(activity))
    }

    companion object {
        /**
         * Used for both logging and task start and end, so all entries for a request share one
         * name.
         */
        const val REQUEST_APP_REVIEW_TASK_NAME = "RequestAppReview"
    }

    override val pluginName = "appReviewService"
    /**
     * Built lazily on first access, and it exposes requestAppReview as the plugin's only bound
     * method.
     */
    override val boundMethods: List<PluginMethodBinding<Any>> by lazy {
        listOf(
            SerializablePluginMethodBinding(::requestAppReview)
        )
    }
}
