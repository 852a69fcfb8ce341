/*
 * Lists the mobile operating systems; ANDROID is the only one.
 */
package com.salesforce.obnerex.facade.api

enum class MobileOsCompat {
    ANDROID
}
