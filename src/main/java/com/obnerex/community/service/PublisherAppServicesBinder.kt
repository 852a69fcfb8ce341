/*
 * Registers the publisher build's community and sandbox servers as sites under fixed ids, then
 * makes the main site active if none is. Each server present is upserted inactive, with its app
 * type chosen from its LWR flag.
 */
package com.obnerex.community.service

import com.mobilecommunities.facade.extensions.BuildTypeX
import com.mobilecommunities.facade.extensions.getBuildTypeX
import com.salesforce.obnerex.facade.api.ServerCompat
import java.net.URISyntaxException

class PublisherAppServicesBinder(
    private val facadeService: FacadeService,
    private val siteService: SiteService
) : AppServicesApi {
    /**
     * Resolved on first use; the cast throws if the facade's build type is not Publisher.
     */
    private val buildTypeX by lazy { facadeService.facade.getBuildTypeX() as BuildTypeX.Publisher }

    @Throws(URISyntaxException::class)
    override fun bindAppServices() {
        upsertServer("com.obnerex.main", buildTypeX.communityServer, false)
        upsertServer("com.obnerex.sandbox", buildTypeX.sandboxServer, false)

        // Runs after both upserts, which pass active false, so main becomes active only when no
        // site was active before.
        siteService.mutableSites.setActiveIfNoneActive("com.obnerex.main")
    }

    private fun upsertServer(id: String, server: ServerCompat?, setActive: Boolean) {
        // A null server is skipped, so no upsert happens for that id.
        server?.let {
            // For example, an LWR server is stored as CLWR, any other as Aura.
            siteService.mutableSites.upsert(
                id = id,
                hostUrl = it.url,
                siteRoot = it.hasSlashS,
                active = setActive,
                appType = if (it.isLwr) {
                    "CLWR"
                } else {
                    "Aura"
                }
            )
        }
    }
}
