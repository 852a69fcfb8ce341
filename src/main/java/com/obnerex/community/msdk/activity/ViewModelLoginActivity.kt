package com.obnerex.community.msdk.activity

import android.app.Application
import androidx.appcompat.app.ActionBar
import androidx.lifecycle.ViewModelProvider
import com.salesforce.androidsdk.ui.LoginActivity

/**
 * The SDK's login activity with view models that are given the [application].
 */
open class ViewModelLoginActivity(application: Application) : LoginActivity() {

    private val viewModelFactory = ViewModelProvider.AndroidViewModelFactory.getInstance(application)

    override fun getDefaultViewModelProviderFactory(): ViewModelProvider.Factory = viewModelFactory

    /**
     * The bar above the login page, if the theme has one.
     */
    fun provideActionBar(): ActionBar? = supportActionBar
}
