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

    override val facade: FacadeCompat by lazy {
        val yaml = GlobalServices.application.assets.open(FACADE_ASSET).bufferedReader().use { it.readText() }
        AndroidFacade3.parse(yaml).asCompat()
    }
}
