/*
 * Sends locally collected logs to AppCenter as a synthetic managed error with the logs attached,
 * and turns the outcome into an UploadResult. upload() makes a fresh UUID and calls postJson on
 * the NetworkScope context. It then sorts the response into one of these outcomes: a thrown
 * exception, a non-success status, a missing body, an undecodable body, or success. postJson
 * builds device details from the analytics SDK and the current locale, takes up to 7,000,000 bytes
 * from LocalLogConsumer, and posts everything under a "jobs" array. Every outcome is recorded
 * under GlobalMarker.SendEventLogs through the delegated MarkerScope and is also logged.
 */
package com.obnerex.community.feedback

import android.app.Application
import android.os.Process
import androidx.core.os.ConfigurationCompat
import com.microsoft.appcenter.AppCenter
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.data.Logger
import com.obnerex.community.json.mapper
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.scopes.NetworkScope
import com.salesforce.androidsdk.analytics.SalesforceAnalyticsManager
import com.salesforce.androidsdk.analytics.model.DeviceAppAttributes
import com.salesforce.obnerex.facade.api.FacadeCompat
import java.net.URI
import java.util.UUID
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.putJsonArray
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * The mark and markError calls below go to the supplied markerScope through interface delegation.
 */
class AppCenterLogUploader(
    private val application: Application,
    private val logger: Logger,
    private val facade: FacadeCompat,
    private val localLogConsumer: LocalLogConsumer,
    markerScope: MarkerScope<GlobalMarker>,
    private val url: String = APP_CENTER_URL,
) : MarkerScope<GlobalMarker> by markerScope {

    /**
     * The interceptor adds the install-id and app-secret headers to every call made with this
     * client. getInstallId().get() waits for AppCenter's future on the calling thread.
     */
    private val client = OkHttpClient().newBuilder()
        .addInterceptor { chain ->
            val request = chain.request().newBuilder()
                .header("install-id", AppCenter.getInstallId().get().toString())
                .header("app-secret", facade.appCenter.appSecret).build()
            chain.proceed(request)
        }.build()
    private val ownerName = facade.appCenter.owner
    private val appName = facade.appCenter.name

    /**
     * Returns null when the analytics manager has no attributes, and postJson relies on this call
     * for its device details.
     */
    internal fun getDeviceAttributes(): DeviceAppAttributes? {
        return SalesforceAnalyticsManager.getDeviceAppAttributes()
    }

    /**
     * The one UUID serves as the error id, the attachment's errorId and the search term in the
     * link that is returned on success.
     */
    suspend fun upload(): UploadResult = withContext(NetworkScope.coroutineContext) {
        val uniqueId = UUID.randomUUID()
        logger.i("About to upload AppCenter log with diagnostic id $uniqueId")

        // Anything thrown while building or sending the request becomes an Error carrying the
        // throwable's message, which may be null. This includes what postJson rethrows.
        val response = try {
            postJson(uniqueId = uniqueId, url = url, client = client)
        } catch (t: Throwable) {
            markError(GlobalMarker.SendEventLogs) { responseErrorBlock(uniqueId) }
            logger.e("Unable upload AppCenter log with diagnostic id $uniqueId", t)

            return@withContext UploadResult.Error(t.message)
        }

        // The body is read once, before the status check, and string() consumes it.
        val raw = response.body?.string()
        // A failed status is checked before the body, so an error response with no body still
        // yields Error rather than ParseError.
        if (!response.isSuccessful) {
            markError(GlobalMarker.SendEventLogs) { unsuccessfulBlock(uniqueId) }
            logger.e("Unable upload AppCenter log with diagnostic id: ${response.message}")
            return@withContext UploadResult.Error(errorMessage = response.message)
        } else if (raw == null) {
            markError(GlobalMarker.SendEventLogs) { emptyBodyBlock(uniqueId) }
            logger.e("Unable upload AppCenter log with diagnostic id $uniqueId due to an empty response from the endpoint.")

            return@withContext UploadResult.ParseError(IllegalStateException("Empty body."))
        }

        // A body that cannot be decoded into AppCenterResponse ends in the catch below as
        // ParseError.
        try {
            val appCenterResponse = mapper.decodeFromString<AppCenterResponse>(raw)

            if (!response.isSuccessful) {
                markError(GlobalMarker.SendEventLogs) { statusBlock(uniqueId) }
                logger.e("Unable upload AppCenter log with diagnostic id $uniqueId: ${appCenterResponse.status}")

                return@withContext UploadResult.Error(errorMessage = appCenterResponse.status)
            }

            mark(GlobalMarker.SendEventLogs) { successBlock(uniqueId) }
            logger.i("Successfully upload AppCenter log with diagnostic id $uniqueId")
            val uri = URI("https://appcenter.ms/orgs/$ownerName/apps/$appName/crashes/search?q=$uniqueId&filter=")

            return@withContext UploadResult.Ok(uniqueId, uri)
        } catch (t: Throwable) {
            markError(GlobalMarker.SendEventLogs) { errorEventBlock(uniqueId) }
            logger.e("Unable upload AppCenter log with diagnostic id $uniqueId", t)

            return@withContext UploadResult.ParseError(t)
        }
    }

    /**
     * Logs any failure and rethrows it, so that upload's catch decides the result.
     */
    private suspend fun postJson(url: String, client: OkHttpClient, uniqueId: UUID): Response =
        withContext(NetworkScope.coroutineContext) {
            try {
                val deviceAttributes = getDeviceAttributes()
                // device is null when there are no attributes or when the configuration has no
                // first locale.
                val device = deviceAttributes?.let { attrs ->
                    val locale = ConfigurationCompat.getLocales(application.resources.configuration)[0]
                        ?: return@let null

                    UploadRequest.Device(
                        sdkVersion = "11.10",
                        sdkBuildNumber = "111000000",
                        osName = attrs.osName,
                        osVersion = attrs.osVersion,
                        model = attrs.deviceModel,
                        locale = locale,
                    )
                }

                val timestamp = System.currentTimeMillis()
                // Wall-clock millis minus the process CPU time in millis. For example, 1,000,000 −
                // 250 gives 999,750.
                val uptime = timestamp - Process.getElapsedCpuTime()

                val error = UploadRequest.ManagedError(
                    timestamp = timestamp,
                    uptime = uptime,
                    id = uniqueId,
                    packageName = application.packageName,
                    device = device!!,
                    appLaunchTimestamp = uniqueId,
                    exceptionModel = UploadRequest.ManagedError.ErrorException("UploadLogByFeedback")
                )

                // Caps how many bytes consumeUnified may return for the attachment.
                val bytes = 7_000_000
                val data = localLogConsumer.consumeUnified(maxBytes = bytes)

                val request = UploadRequest(
                    errors = error,
                    attachments = UploadRequest.ErrorAttachment(
                        timestamp = timestamp,
                        errorId = uniqueId,
                        data = data,
                        device = device,
                    ),
                )

                // writeTo appends the request's entries into the array, giving a body shaped like
                // {"jobs":[...]}.
                val payload = buildJsonObject {
                    putJsonArray("jobs") { request.writeTo(this) }
                }

                val body = payload.toString().toRequestBody("application/json".toMediaType())

                val httpRequest = Request.Builder()
                    .url(url)
                    .post(body)
                    .build()

                // execute() runs on the current thread, and the caller reads and consumes the
                // response.
                return@withContext client.newCall(httpRequest).execute()
            } catch (t: Throwable) {
                GlobalServices.logger.i("Failed to postJson", t)
                throw t
            }
        }
}

/**
 * The log ingestion endpoint used by upload.
 */
internal const val APP_CENTER_URL = "https://in.appcenter.ms/logs?Api-Version=1.0.0"
