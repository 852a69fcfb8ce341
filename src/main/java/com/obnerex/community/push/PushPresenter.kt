/*
 * Turns each incoming push payload into a system notification. The url, title and body keys fill
 * in the intent and the text, and a tap reopens the main activity with the notification marked as
 * the deep-link source. Nothing happens unless a user is logged in.
 */
package com.obnerex.community.push

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Parcelable
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.obnerex.community.R
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.deeplink.Source
import com.obnerex.community.drawer.DrawerManager
import com.obnerex.community.model.User
import com.obnerex.community.service.AppServices
import com.obnerex.community.service.CommunityUserManager
import com.obnerex.community.service.OkHttpRestService
import com.salesforce.androidsdk.push.PushNotificationInterface
import com.salesforce.obnerex.facade.api.FacadeCompat

/**
 * Receives the push messages of the logged-in user: each one becomes a notification that opens its
 * page ("url", else the site) with the notification as deep-link source, and the notification
 * bell is asked to refresh.
 */
class PushPresenter(
    private val application: Application,
    private val facade: FacadeCompat,
    private val lazyUserManager: Lazy<CommunityUserManager>,
    lazyRestService: Lazy<OkHttpRestService>,
    lazyDrawerManager: Lazy<DrawerManager>
) : PushNotificationInterface {

    override fun onPushMessageReceived(data: Map<String, String>) {
        // Reading the value creates the lazy user manager if nothing has created it yet.
        if (lazyUserManager.value.user !is User.LoggedIn) {
            AppServices.logger.i("A push message arrived with no logged-in user; it is not shown")
            return
        }

        // With neither a url key nor an active site, the intent carries no action or data and just
        // opens the activity.
        val url = data["url"] ?: AppServices.sites.active.value?.url
        val intent = Intent(application, CommunitiesWebviewActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra(DEEP_LINK_SOURCE, Source.Notification as Parcelable)
        if (url != null) {
            intent.action = Intent.ACTION_VIEW
            intent.data = Uri.parse(url)
        }

        // The current milliseconds, wrapped into the Int range, serve as both the notification id
        // and the PendingIntent request code.
        val id = (System.currentTimeMillis() % Int.MAX_VALUE).toInt()
        // FLAG_IMMUTABLE is required when targeting API 31 and above. FLAG_UPDATE_CURRENT replaces
        // the extras of a matching pending intent.
        val contentIntent = PendingIntent.getActivity(application, id, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // Runs for every message, and re-creating an existing channel with unchanged values
        // performs no operation.
        createChannel()
        val notification = NotificationCompat.Builder(application, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(data["title"] ?: facade.appName)
            .setContentText(data["body"])
            .setAutoCancel(true)
            .setContentIntent(contentIntent)
            .build()

        // A SecurityException from notify is logged, and the bell broadcast below still goes out.
        try {
            NotificationManagerCompat.from(application).notify(id, notification)
        } catch (e: SecurityException) {
            AppServices.logger.w("The push notification could not be shown", e)
        }

        // setPackage limits the broadcast to this app's own receivers.
        application.sendBroadcast(Intent("com.salesforce.REFRESH_NOTIFICATION_BELL").setPackage(application.packageName))
    }

    private fun createChannel() {
        // Notification channels exist only from API 26, and below that the builder's channel id is
        // ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, application.getString(R.string.push_channel_name), NotificationManager.IMPORTANCE_DEFAULT)
            application.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        }
    }

    companion object {
        const val CHANNEL_ID = "community_push"
        const val DEEP_LINK_SOURCE = "deepLinkSource"
    }
}
