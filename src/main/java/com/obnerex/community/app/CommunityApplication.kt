/*
 * Sets up the app-wide services when the process starts: it stores the Application in
 * GlobalServices, builds the SDK manager from mostly lazy dependencies, binds the app services and
 * the login server, then calls startAppCenter with the facade.
 */
package com.obnerex.community.app

import android.app.Application
import com.obnerex.community.activity.CommunitiesLoginActivity
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.drawer.DrawerManager
import com.obnerex.community.feedback.startAppCenter
import com.obnerex.community.sdk.CommunityLoginServerManager
import com.obnerex.community.sdk.CommunitySDKManager
import com.obnerex.community.sdk.DevActionManager
import com.obnerex.community.service.AppServices
import com.obnerex.community.service.OkHttpRestService

/**
 * The app's start, named in the manifest: reads the configuration, creates the sign-in SDK's
 * manager, registers the configured sites and lets the login server follow the active one.
 */
class CommunityApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Assigned first, because GlobalServices.marketingCloudManager reads application and
        // Logger.defaultLogFile yields null until it is set.
        GlobalServices.application = this
        val facade = AppServices.facade
        // Kept as one Lazy so the instance handed to the SDK manager is the same one bound below;
        // reading value there creates it if nothing has yet.
        val loginServerManager = lazy { CommunityLoginServerManager(this) }
        GlobalServices.sdkManager = CommunitySDKManager(
            this,
            CommunitiesWebviewActivity::class.java,
            CommunitiesLoginActivity::class.java,
            this,
            lazy { DevActionManager(this, GlobalServices.logger) },
            facade,
            lazy { GlobalServices.userManager },
            lazy { OkHttpRestService(GlobalServices.userManager) },
            lazy { DrawerManager(this) },
            lazy { GlobalServices.logger },
            loginServerManager,
        )
        AppServices.bindAppServices()
        loginServerManager.value.bind(lazy { GlobalServices.logger })
        startAppCenter(this, facade)
    }
}
