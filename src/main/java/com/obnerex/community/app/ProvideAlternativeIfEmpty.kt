package com.obnerex.community.app

import androidx.annotation.StringRes

/**
 * This text, or the string [resId] when it is empty.
 */
fun String.provideAlternativeIfEmpty(@StringRes resId: Int): String? =
    ifEmpty { GlobalServices.application.getString(resId) }
