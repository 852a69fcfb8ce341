package com.obnerex.community.ailtn

/**
 * The wall clock, in milliseconds since the epoch.
 */
open class AndroidTime {
  open fun timeIntervalSince1970(): Long = System.currentTimeMillis()
}
