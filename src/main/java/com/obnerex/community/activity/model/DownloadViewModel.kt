/*
 * For each download, either asks for a login or enqueues a system download. Each outcome is
 * reported through a LiveData that holds true only while it is being delivered. A file counts as
 * the site's when its host equals the active site's host, ignoring case.
 */
package com.obnerex.community.activity.model

import android.app.Application
import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.URLUtil
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.model.User
import com.obnerex.community.service.AppServices
import java.net.URI

/**
 * Receives the WebView's downloads: a file of the site that needs a user asks for login, any other
 * is handed to the system download manager with the WebView's cookies. The WebView calls it on the
 * main thread.
 */
class DownloadViewModel(application: Application) : AndroidViewModel(application), DownloadListener {

    /**
     * Set to true and then false within one call, so an observer that is active at that moment
     * sees true, and an observer that attaches later sees only false.
     */
    private val mutableShouldPromptForLogin = MutableLiveData<Boolean>()
    private val mutableHasDownloadStarted = MutableLiveData<Boolean>()

    /**
     * Read-only views of the private LiveData, so only this class can set them.
     */
    val shouldPromptForLogin: LiveData<Boolean> get() = mutableShouldPromptForLogin
    val hasDownloadStarted: LiveData<Boolean> get() = mutableHasDownloadStarted

    override fun onDownloadStart(url: String, userAgent: String?, contentDisposition: String?, mimetype: String?, contentLength: Long) {
        val siteHost = AppServices.sites.active.value?.url?.let { URI.create(it).host }
        val isSiteFile = siteHost != null && Uri.parse(url).host.equals(siteHost, ignoreCase = true)
        if (isSiteFile && GlobalServices.userManager.user !is User.LoggedIn) {
            GlobalServices.logger.i("A download from the site needs a logged-in user")
            mutableShouldPromptForLogin.value = true
            // One-off: cleared once delivered, so that a recreated activity does not see it again.
            mutableShouldPromptForLogin.value = false
            return
        }

        // The guessed name comes from the URL, the content disposition and the mime type. It
        // serves as both the notification title and the file name under Downloads.
        val fileName = URLUtil.guessFileName(url, contentDisposition, mimetype)
        val request = DownloadManager.Request(Uri.parse(url))
            .setMimeType(mimetype)
            .setTitle(fileName)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
        // The download manager sends its own request, so the WebView's cookies and user agent are
        // copied onto it. A null value adds no header.
        CookieManager.getInstance().getCookie(url)?.let { request.addRequestHeader("Cookie", it) }
        userAgent?.let { request.addRequestHeader("User-Agent", it) }

        val downloadManager = getApplication<Application>().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        downloadManager.enqueue(request)
        GlobalServices.logger.i("Download of $fileName started")
        // Uses the same one-off true-then-false pattern as the login prompt.
        mutableHasDownloadStarted.value = true
        mutableHasDownloadStarted.value = false
    }
}
