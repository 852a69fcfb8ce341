package com.obnerex.community.sso

import androidx.annotation.DrawableRes
import androidx.fragment.app.Fragment
import com.obnerex.community.R

/**
 * The identity provider's tab; the bottom navigation shows it with [icon].
 */
class IdpFragment : Fragment() {
    @DrawableRes
    val icon: Int = R.drawable.ic_idp_login_24
}
