/*
 * Holds a target URL, cookie name and value; equal instances deduplicate.
 */
package com.obnerex.community.service

internal data class SetCookie(val url: String, val key: String, val value: String)
