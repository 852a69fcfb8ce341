package com.obnerex.community.feedback

import com.obnerex.community.marker.MarkerEventBuilder
import java.util.UUID
import org.json.JSONObject

/**
 * The marker blocks of the log upload's outcomes (GlobalMarker.SendEventLogs), each naming the
 * outcome and the upload's diagnostic id.
 */
private fun MarkerEventBuilder.uploadBlock(outcome: String, id: UUID) {
    breadcrumb("Log upload $outcome: $id")
    attributes(JSONObject().put("outcome", outcome).put("diagnosticId", id.toString()))
}

fun MarkerEventBuilder.responseErrorBlock(id: UUID) = uploadBlock("responseError", id)

fun MarkerEventBuilder.unsuccessfulBlock(id: UUID) = uploadBlock("unsuccessful", id)

fun MarkerEventBuilder.emptyBodyBlock(id: UUID) = uploadBlock("emptyBody", id)

fun MarkerEventBuilder.statusBlock(id: UUID) = uploadBlock("status", id)

fun MarkerEventBuilder.successBlock(id: UUID) = uploadBlock("success", id)

fun MarkerEventBuilder.errorEventBlock(id: UUID) = uploadBlock("errorEvent", id)
