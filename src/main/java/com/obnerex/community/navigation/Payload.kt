package com.obnerex.community.navigation

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.Base64
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The native navigation JSON that the page sends with webAppBootstrapDone, e.g.
 * {"menuItems":[{"name":"Home","targetUrl":"https://site/s/","iconDetails":{"payload":"<base64 png>"}}],
 *  "color":"#0070D2","bgcolor":"#FFFFFF","branding":{"barTintColor":"#FFFFFF","iconTintColor":"#0070D2",...}}
 */
class Payload(
    val menuItems: List<MenuItem>,
    val branding: NavBranding,
    val color: Int?,
    val bgcolor: Int?
)

class MenuItem(
    val name: String,
    val targetUrl: URI,
    val iconDetails: IconDetails?
)

class IconDetails(val payload: IconPayload?)

/**
 * An icon image sent by the page: base64 image bytes, with or without a data URI prefix.
 */
data class IconPayload(val data: String) {

    suspend fun toDrawable(context: Context): Drawable? = withContext(Dispatchers.Default) {
        try {
            val bytes = Base64.decode(data.substringAfter("base64,"), Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let { BitmapDrawable(context.resources, it) }
        } catch (e: IllegalArgumentException) {
            null
        }
    }
}

data class NavBranding(
    val barTintColor: Int?,
    val iconTintColor: Int?,
    val iconTintColorUnselected: Int?,
    val textColor: Int?,
    val textColorUnselected: Int?
)

/**
 * The last payload that built native navigation; null while the single WebView is shown.
 */
var parsedNativeNavigationJson: Payload? = null

fun Int?.getColorHint(): String = this?.let { String.format("#%08X", it) } ?: "none"

/**
 * Null for a null JSON, one that does not parse, or one without a usable menu item (a name and
 * a valid targetUrl).
 */
fun parsePayload(json: String?): Payload? = try {
    json?.let { JSONObject(it) }?.let { root ->
        val color = root.optColor("color")
        val bgcolor = root.optColor("bgcolor")
        val menuItems = (root.optJSONArray("menuItems") ?: JSONArray()).let { items ->
            (0 until items.length()).mapNotNull { items.optJSONObject(it)?.toMenuItem() }
        }
        val branding = root.optJSONObject("branding")?.let {
            NavBranding(
                barTintColor = it.optColor("barTintColor"),
                iconTintColor = it.optColor("iconTintColor"),
                iconTintColorUnselected = it.optColor("iconTintColorUnselected"),
                textColor = it.optColor("textColor"),
                textColorUnselected = it.optColor("textColorUnselected")
            )
        } ?: NavBranding(bgcolor, color, null, color, null)
        menuItems.takeIf { it.isNotEmpty() }?.let { Payload(it, branding, color, bgcolor) }
    }
} catch (e: Exception) {
    null
}

private fun JSONObject.toMenuItem(): MenuItem? {
    val name = optString("name").takeIf { it.isNotEmpty() } ?: return null
    val targetUrl = optString("targetUrl").takeIf { it.isNotEmpty() }
        ?.let { runCatching { URI(it) }.getOrNull() } ?: return null
    val icon = optJSONObject("iconDetails")?.let { details ->
        IconDetails(details.optString("payload").takeIf { it.isNotEmpty() }?.let { IconPayload(it) })
    }
    return MenuItem(name, targetUrl, icon)
}

private fun JSONObject.optColor(name: String): Int? =
    optString(name).takeIf { it.isNotEmpty() }?.let { runCatching { Color.parseColor(it) }.getOrNull() }
