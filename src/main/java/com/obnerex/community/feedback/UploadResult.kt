package com.obnerex.community.feedback

import java.net.URI
import java.util.UUID

/**
 * The outcome of [AppCenterLogUploader.upload].
 */
sealed class UploadResult {
    /** The logs were accepted under the diagnostic [id]; [uri] finds them in AppCenter. */
    data class Ok(val id: UUID, val uri: URI) : UploadResult()

    /** The request failed or the endpoint refused it. */
    data class Error(val errorMessage: String?) : UploadResult()

    /** The endpoint's answer was empty or could not be read. */
    data class ParseError(val t: Throwable) : UploadResult()
}
