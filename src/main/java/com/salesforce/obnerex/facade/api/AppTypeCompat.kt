/*
 * Lists the app types; EXPERIENCE is the only one.
 */
package com.salesforce.obnerex.facade.api

enum class AppTypeCompat {
    EXPERIENCE
}
