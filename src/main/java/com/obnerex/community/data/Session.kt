package com.obnerex.community.data

/**
 * A row of the session table; the dates are epoch milliseconds.
 */
data class Session(
  val id: Long,
  val uuid: String,
  val startDate: Long,
  val endDate: Long?,
  val isActive: Boolean
)
