/*
 * Models the two records of an AppCenter log ingestion upload, a managed error and its text
 * attachment, and writes them with the shared mapper into a JSON array. Custom serializers turn
 * UUIDs, locales, epoch times and the attachment text into strings. Because that mapper encodes
 * defaults, fixed fields such as type and contentType are always written.
 */
@file:UseSerializers(UuidSerializer::class, LocaleSerializer::class)

package com.obnerex.community.feedback

import android.util.Base64
import com.obnerex.community.json.mapper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.UseSerializers
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.encodeToJsonElement

/**
 * The logs of one feedback upload in AppCenter's log ingestion format: a managed error that stands
 * for the feedback, and the local log attached to it.
 */
class UploadRequest(
    val errors: ManagedError,
    val attachments: ErrorAttachment,
) {
    /**
     * Appends the error, then its attachment, to [builder].
     */
    fun writeTo(builder: JsonArrayBuilder) {
        // The error goes first and the attachment second; the attachment's errorId points back to
        // the error's id.
        builder.add(mapper.encodeToJsonElement(errors))
        builder.add(mapper.encodeToJsonElement(attachments))
    }

    /**
     * Device details are repeated in both records; the locale is written through
     * [LocaleSerializer].
     */
    @Serializable
    data class Device(
        val sdkVersion: String,
        val sdkBuildNumber: String,
        val osName: String,
        val osVersion: String,
        val model: String,
        val locale: Locale,
    )

    /**
     * processName and exception are the wire names of [packageName] and [exceptionModel].
     */
    @Serializable
    data class ManagedError(
        @Serializable(with = IsoTimeSerializer::class) val timestamp: Long,
        val uptime: Long,
        val id: UUID,
        @SerialName("processName") val packageName: String,
        val device: Device,
        val appLaunchTimestamp: UUID,
        @SerialName("exception") val exceptionModel: ErrorException,
        val type: String = "managedError",
        val fatal: Boolean = false,
    ) {
        @Serializable
        data class ErrorException(val type: String)
    }

    /**
     * Each instance gets a fresh random [id] unless one is passed.
     */
    @Serializable
    data class ErrorAttachment(
        @Serializable(with = IsoTimeSerializer::class) val timestamp: Long,
        val errorId: UUID,
        @Serializable(with = Base64Serializer::class) val data: String,
        val device: Device,
        val type: String = "errorAttachment",
        val id: UUID = UUID.randomUUID(),
        val contentType: String = "text/plain",
        val fileName: String = "log.txt",
    )
}

internal object UuidSerializer : KSerializer<UUID> {
    override val descriptor = PrimitiveSerialDescriptor("UUID", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: UUID) = encoder.encodeString(value.toString())
    /**
     * A malformed string makes UUID.fromString throw IllegalArgumentException.
     */
    override fun deserialize(decoder: Decoder): UUID = UUID.fromString(decoder.decodeString())
}

/** A locale as AppCenter writes it, e.g. "en_US". */
internal object LocaleSerializer : KSerializer<Locale> {
    override val descriptor = PrimitiveSerialDescriptor("Locale", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: Locale) = encoder.encodeString(value.toString())
    /**
     * Turns the underscore form back into a language tag, so "en_US" becomes "en-US" before
     * parsing.
     */
    override fun deserialize(decoder: Decoder): Locale = Locale.forLanguageTag(decoder.decodeString().replace('_', '-'))
}

/** Epoch milliseconds as an ISO 8601 UTC time, e.g. "2024-01-31T12:00:00.000Z". */
internal object IsoTimeSerializer : KSerializer<Long> {
    override val descriptor = PrimitiveSerialDescriptor("IsoTime", PrimitiveKind.STRING)
    /**
     * A new format is made on each call, since SimpleDateFormat is not thread-safe; epoch 0 prints
     * as "1970-01-01T00:00:00.000Z".
     */
    private fun format() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    override fun serialize(encoder: Encoder, value: Long) = encoder.encodeString(format().format(Date(value)))
    /**
     * Text that does not match the pattern makes parse throw ParseException.
     */
    override fun deserialize(decoder: Decoder): Long = format().parse(decoder.decodeString())!!.time
}

/** Text sent as base64 of its UTF-8 bytes, as AppCenter takes attachment data. */
internal object Base64Serializer : KSerializer<String> {
    override val descriptor = PrimitiveSerialDescriptor("Base64", PrimitiveKind.STRING)
    /**
     * NO_WRAP keeps the output on one line; "hi" is sent as "aGk=".
     */
    override fun serialize(encoder: Encoder, value: String) =
        encoder.encodeString(Base64.encodeToString(value.toByteArray(Charsets.UTF_8), Base64.NO_WRAP))
    override fun deserialize(decoder: Decoder): String = String(Base64.decode(decoder.decodeString(), Base64.NO_WRAP), Charsets.UTF_8)
}
