package com.obnerex.community.data

/**
 * A row of the url table: a stored URL and the destination it opens in.
 */
data class Url(
  val id: Long,
  val value_: String,
  val destination: String
)
