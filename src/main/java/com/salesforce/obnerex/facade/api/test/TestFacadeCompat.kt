package com.salesforce.obnerex.facade.api.test

import com.salesforce.obnerex.facade.api.AppCenterCompat
import com.salesforce.obnerex.facade.api.AppTypeCompat
import com.salesforce.obnerex.facade.api.BrandingCompat
import com.salesforce.obnerex.facade.api.ConnectedAppCompat
import com.salesforce.obnerex.facade.api.FacadeCompat
import com.salesforce.obnerex.facade.api.MarketingCloudPushCompat
import com.salesforce.obnerex.facade.api.MobileOsCompat
import com.salesforce.obnerex.facade.api.MultiAppSsoIdentityProviderCompat
import com.salesforce.obnerex.facade.api.MultiAppSsoServiceProviderCompat
import com.salesforce.obnerex.facade.api.SalesforcePushCompat
import com.salesforce.obnerex.facade.api.ServerCompat
import com.salesforce.obnerex.facade.api.UrlManagementCompat
import com.salesforce.obnerex.facade.api.UserPermissionCompat

/* Static implementation of FacadeCompat for testing */
data class TestFacadeCompat(
    override val version: String,
    override val versionCode: String,
    override val appName: String,
    override val appId: String,
    override val appType: AppTypeCompat,
    override val mobileOs: MobileOsCompat,
    override val connectedApp: ConnectedAppCompat,
    override val appCenter: AppCenterCompat,
    override val deepLinkPatterns: List<String>,
    override val marketingCloudPushes: List<MarketingCloudPushCompat>,
    override val servers: List<ServerCompat>,
    override val userPermissions: List<UserPermissionCompat>,
    override val urlManagement: UrlManagementCompat,
    override val salesforcePush: SalesforcePushCompat,
    override val branding: BrandingCompat,
    override val multiAppSsoServiceProviders: List<MultiAppSsoServiceProviderCompat>,
    override val multiAppSsoIdentityProvider: MultiAppSsoIdentityProviderCompat?
): FacadeCompat
