package com.mobilecommunities.facade.extensions

import com.salesforce.obnerex.facade.api.FacadeCompat
import com.salesforce.obnerex.facade.api.ServerCompat

/**
 * A Publisher build ships its community server (and maybe a sandbox); a Playground build ships
 * none and lets the user pick a community.
 */
sealed class BuildTypeX {
    data class Publisher(val communityServer: ServerCompat, val sandboxServer: ServerCompat?) : BuildTypeX()
    object Playground : BuildTypeX()
}

fun FacadeCompat.getBuildTypeX(): BuildTypeX {
    val communityServer = servers.firstOrNull { !it.isSandbox } ?: return BuildTypeX.Playground
    return BuildTypeX.Publisher(communityServer, servers.firstOrNull { it.isSandbox })
}

val FacadeCompat.buildTypeX: BuildTypeX
    @JvmName("buildTypeX") get() = getBuildTypeX()

fun isPlayground(facade: FacadeCompat): Boolean = facade.buildTypeX is BuildTypeX.Playground
