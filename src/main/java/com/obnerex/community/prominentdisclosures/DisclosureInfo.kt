package com.obnerex.community.prominentdisclosures

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.obnerex.community.permissions.Permission

/**
 * What one disclosure screen tells before a permission's system prompt.
 */
interface DisclosureInfo {
    val permission: Permission

    /** Who receives the data. */
    val sources: Set<DisclosureSource>

    @get:StringRes
    val header: Int

    /** The usage texts; a null entry is left out. */
    val usages: List<String?>

    @get:DrawableRes
    val icon: Int
}

data class DisclosureInfoImpl(
    override val permission: Permission,
    override val sources: Set<DisclosureSource>,
    override val header: Int,
    override val usages: List<String?>,
    override val icon: Int
) : DisclosureInfo

enum class DisclosureSource {
    /** The app and its page plugins. */
    NIMBUS,

    /** The Marketing Cloud push service. */
    MARKETING_CLOUD,
}
