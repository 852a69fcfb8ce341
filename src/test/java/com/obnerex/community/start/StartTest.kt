/*
 * Checks what start-up registers from the app's configuration: the site list, the active site and
 * the login server. It then checks that the session table follows the main screen's lifecycle. The
 * second test binds a different YAML configuration through PublisherAppServicesBinder into its own
 * preferences file. It checks the registered site URLs, which site stays active across two binds,
 * and the location permission derived from that configuration.
 */
package com.obnerex.community.start

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.idleUntil
import com.obnerex.community.launchMain
import com.obnerex.community.permissions.NoOpPermission
import com.obnerex.community.permissions.getUnifiedLocationPermissionIfPresentInFacade
import com.obnerex.community.serveSite
import com.obnerex.community.service.AppServices
import com.obnerex.community.service.FacadeService
import com.obnerex.community.service.PreferenceSites
import com.obnerex.community.service.PlayPubServices
import com.obnerex.community.service.PublisherAppServicesBinder
import com.obnerex.community.service.SiteService
import com.salesforce.mysalesforce.facade.api.yaml.AndroidFacade3
import com.salesforce.mysalesforce.facade.api.yaml.compat.asCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun startRegistersTheConfiguredSiteAndLoginServerAndOpensTheLauncher() {
        val site = serveSite()
        assertEquals(listOf("com.obnerex.main"), AppServices.sites.all().map { it.id })
        assertEquals("http://localhost:8080/s/", AppServices.sites.active.value?.url)
        val loginServers = GlobalServices.sdkManager.getLoginServerManager()
        // The login server is set asynchronously, so the test idles for it. Its URL is the site's
        // origin without the /s/ path.
        assertTrue(idleUntil { loginServers.selectedLoginServer?.url == "http://localhost:8080" })
        // The default configuration gives NoOpPermission here.
        assertTrue(getUnifiedLocationPermissionIfPresentInFacade(MutableLiveData(true)) is NoOpPermission)
        val controller = launchMain()
        assertFalse(controller.get().isFinishing)
        // the session table follows the screen: a session runs while it is shown, and pauses with it
        val sessions = PlayPubServices.database.sessionQueries
        assertNull(sessions.selectActive().executeAsOne().endDate)
        // Pausing and stopping the activity writes an endDate, while the same row is still the one
        // selectActive returns.
        controller.pause().stop()
        assertNotNull(sessions.selectActive().executeAsOne().endDate)
        site.shutdown()
    }

    @Test
    fun anotherConfigurationChangesWhatIsRegisteredAndDerived() {
        val facade = AndroidFacade3.parse(OTHER).asCompat()
        val sites = PreferenceSites(GlobalServices.application.getSharedPreferences("other", Context.MODE_PRIVATE))
        // The anonymous services wrap the parsed configuration and the preferences file named
        // other, so the binder registers sites there.
        val facadeService = object : FacadeService { override val facade = facade }
        val siteService = object : SiteService { override val sites = sites; override val mutableSites = sites }
        PublisherAppServicesBinder(facadeService, siteService).bindAppServices()
        // The sandbox server keeps its URL as given, with hasSlashS false. On the first bind the
        // non-sandbox site, com.obnerex.main, becomes active.
        assertEquals(
            mapOf("com.obnerex.main" to "http://localhost:8080/club/s/", "com.obnerex.sandbox" to "http://localhost:8080/test/"),
            sites.all().associate { it.id to it.url }
        )
        assertEquals("com.obnerex.main", sites.active.value?.id)
        // a site active before keeps priority on the next start
        sites.setActive("com.obnerex.sandbox")
        PublisherAppServicesBinder(facadeService, siteService).bindAppServices()
        assertEquals("com.obnerex.sandbox", sites.active.value?.id)

        // Only coarseLocation is configured, so the unified permission asks for
        // ACCESS_COARSE_LOCATION alone.
        val location = getUnifiedLocationPermissionIfPresentInFacade(MutableLiveData(true), facade.userPermissions)
        assertEquals(listOf("android.permission.ACCESS_COARSE_LOCATION"), location.name())
    }

    private companion object {
        /**
         * The sandbox server is listed first, so the main site being active on the first bind does
         * not come from list order.
         */
        val OTHER = """
            public: {name: Other, id: com.other}
            platform: Android
            features:
              auth: {consumerKey: k, callbackUrl: "other://cb"}
              crashes: {appCenter: {appSecret: s, owner: o, name: n}}
              servers:
                - {url: "http://localhost:8080/test/", hasSlashS: false, isLwr: true, sandbox: true}
                - {url: "http://localhost:8080/club/s/"}
              permissions:
                coarseLocation: {rationale: {en: "Find events near you"}}
              marketingCloud:
                items:
                  - {appId: mc-app, accessToken: t, senderId: "1", serverUrl: "http://localhost:8080/mc", mid: "2", locationEnabled: true}
        """.trimIndent()
    }
}
