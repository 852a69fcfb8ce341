package com.obnerex.community.service

import android.content.Context
import android.content.SharedPreferences
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.json.mapper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer

/**
 * A community the app can show. [hasSlashS] tells that [url] ends in the site's "/s/" path;
 * [appType] is "Aura" or "CLWR".
 */
@Serializable
data class Site(
    val id: String,
    val url: String,
    val hasSlashS: Boolean,
    val appType: String
)

interface Sites {
    /**
     * The site the app shows, or null while none is chosen.
     */
    val active: StateFlow<Site?>

    fun all(): List<Site>
}

interface MutableSites : Sites {
    /**
     * Adds the site, or replaces the one with the same [id]; makes it active when [active].
     */
    fun upsert(id: String, hostUrl: String, siteRoot: Boolean, active: Boolean, appType: String)

    fun setActiveIfNoneActive(id: String)

    fun setActive(id: String)
}

interface SiteService {
    val sites: Sites
    val mutableSites: MutableSites
}

/**
 * The sites and the active site's id, kept in SharedPreferences so they outlive the process.
 */
class PreferenceSites(private val preferences: SharedPreferences) : MutableSites {
    private val serializer = ListSerializer(Site.serializer())
    private val state = MutableStateFlow(load().let { sites -> sites.firstOrNull { it.id == activeId() } })

    override val active: StateFlow<Site?> = state.asStateFlow()

    override fun all(): List<Site> = load()

    @Synchronized
    override fun upsert(id: String, hostUrl: String, siteRoot: Boolean, active: Boolean, appType: String) {
        val site = Site(id = id, url = hostUrl, hasSlashS = siteRoot, appType = appType)
        val sites = load().filterNot { it.id == id } + site
        preferences.edit().putString(KEY_SITES, mapper.encodeToString(serializer, sites)).apply()
        if (active) {
            setActive(id)
        } else if (activeId() == id) {
            state.value = site
        }
    }

    @Synchronized
    override fun setActiveIfNoneActive(id: String) {
        if (state.value == null) {
            setActive(id)
        }
    }

    @Synchronized
    override fun setActive(id: String) {
        val site = load().firstOrNull { it.id == id } ?: return
        preferences.edit().putString(KEY_ACTIVE, id).apply()
        state.value = site
    }

    private fun activeId(): String? = preferences.getString(KEY_ACTIVE, null)

    private fun load(): List<Site> =
        preferences.getString(KEY_SITES, null)?.let { mapper.decodeFromString(serializer, it) } ?: emptyList()

    private companion object {
        const val KEY_SITES = "sites"
        const val KEY_ACTIVE = "active"
    }
}

object PlayPubSiteService : SiteService {
    private val preferenceSites by lazy {
        PreferenceSites(GlobalServices.application.getSharedPreferences("sites", Context.MODE_PRIVATE))
    }

    override val sites: Sites get() = preferenceSites
    override val mutableSites: MutableSites get() = preferenceSites
}
