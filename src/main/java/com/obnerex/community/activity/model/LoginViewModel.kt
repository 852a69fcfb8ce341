package com.obnerex.community.activity.model

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.mobilecommunities.facade.extensions.isPlayground
import com.obnerex.community.service.AppServices

/**
 * The login screen's state.
 */
class LoginViewModel : ViewModel() {

    /**
     * The bar above the login page shows in a Playground build, where the user picks the
     * community to log in to.
     */
    val shouldShowLoginBar: LiveData<Boolean> = MutableLiveData(isPlayground(AppServices.facade))
}
