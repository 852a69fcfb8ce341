package com.obnerex.community.cache

import android.content.Context
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.model.User
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The images cached for [user], in a folder of the app's cache named after the user. GlobalMarker
 * has no image-cache marker, so [markerScope] records nothing here.
 */
class ImageCache(
    private val context: Context,
    markerScope: MarkerScope<GlobalMarker>,
    private val user: User
) {

    private val directory: File?
        get() = user.userId?.let { File(File(context.cacheDir, "images"), it) }

    /**
     * Deletes the user's cached images; a guest has none.
     */
    suspend fun deleteUserImageCache(): Boolean = withContext(Dispatchers.IO) {
        directory?.deleteRecursively() ?: true
    }
}
