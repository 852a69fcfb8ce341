package com.obnerex.community.service

import com.obnerex.community.app.GlobalServices
import com.salesforce.mysalesforce.facade.api.yaml.AndroidFacade3
import com.salesforce.mysalesforce.facade.api.yaml.compat.asCompat
import com.salesforce.obnerex.facade.api.FacadeCompat

interface FacadeService {
    val facade: FacadeCompat
}

/**
 * Reads the app configuration from the assets once, on first use.
 */
object PlayPubFacadeService : FacadeService {
    const val FACADE_ASSET = "facade.yaml"

    private val shipped: FacadeCompat by lazy {
        val yaml = GlobalServices.application.assets.open(FACADE_ASSET).bufferedReader().use { it.readText() }
        AndroidFacade3.parse(yaml).asCompat()
    }

    /**
     * Another configuration in place of the shipped one (a test sets it before the activity starts).
     */
    internal var replacement: FacadeCompat? = null

    override val facade: FacadeCompat get() = replacement ?: shipped
}
