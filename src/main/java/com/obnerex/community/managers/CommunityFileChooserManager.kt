package com.obnerex.community.managers

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.obnerex.community.permissions.CameraPermission
import com.obnerex.community.prominentdisclosures.ProminentDisclosureManager

internal const val FILE_CHOOSER_REQUEST = 1523
internal const val CAMERA_PERMISSION_REQUEST = 615432

/**
 * Serves the page's file inputs: asks for the camera permission (with its disclosure) when it is
 * missing, then opens a chooser for a file or, with the camera granted, a new photo. The chosen
 * file comes back through [onImageFileSelected] (request [FILE_CHOOSER_REQUEST]).
 */
abstract class CommunityFileChooserManager(
    private val activity: FragmentActivity,
    private val appName: String,
    private val cameraPermission: CameraPermission,
    private val prominentDisclosureManager: ProminentDisclosureManager
) {
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    private var fileChooserParams: WebChromeClient.FileChooserParams? = null
    private var photoUri: Uri? = null
    private var chooserPending = false

    fun onShowFileChooser(
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams?
    ): Boolean {
        // A chooser left open gets its answer (none) before the next one starts.
        this.filePathCallback?.onReceiveValue(null)
        this.filePathCallback = filePathCallback
        this.fileChooserParams = fileChooserParams
        chooserPending = true
        if (isCameraGranted()) {
            launchChooser()
        } else {
            cameraPermission.grant(activity, prominentDisclosureManager) { launchChooser() }
        }
        return true
    }

    /**
     * The camera permission's answer (request [CAMERA_PERMISSION_REQUEST]): the chooser opens
     * either way, with the camera only when it was granted.
     */
    fun handlePermissionsResult(requestCode: Int, grantResults: IntArray) {
        if (requestCode == CAMERA_PERMISSION_REQUEST) {
            launchChooser()
        }
    }

    fun onImageFileSelected(resultCode: Int, intent: Intent?) {
        val result = if (resultCode == Activity.RESULT_OK) {
            val clipData = intent?.clipData
            when {
                clipData != null -> Array(clipData.itemCount) { clipData.getItemAt(it).uri }
                intent?.data != null -> arrayOf(intent.data!!)
                else -> photoUri?.let { arrayOf(it) }
            }
        } else {
            null
        }
        filePathCallback?.onReceiveValue(result)
        filePathCallback = null
        photoUri = null
    }

    private fun isCameraGranted(): Boolean =
        ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    private fun launchChooser() {
        if (!chooserPending || filePathCallback == null) return
        chooserPending = false
        val contentIntent = fileChooserParams?.createIntent()
            ?: Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
        val cameraIntents = if (isCameraGranted()) listOfNotNull(cameraIntent()) else emptyList()
        val chooser = Intent.createChooser(contentIntent, appName)
            .putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toTypedArray())
        try {
            activity.startActivityForResult(chooser, FILE_CHOOSER_REQUEST)
        } catch (e: Exception) {
            onImageFileSelected(Activity.RESULT_CANCELED, null)
        }
    }

    /**
     * A photo taken with the camera is stored in the pictures collection, named after the app.
     */
    private fun cameraIntent(): Intent? {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "${appName}_${System.currentTimeMillis()}.jpg")
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        }
        val uri = try {
            activity.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        } catch (e: Exception) {
            null
        } ?: return null
        photoUri = uri
        return Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
    }
}
