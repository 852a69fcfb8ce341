/*
 * Declares the url table's SQLDelight queries: getAll and getByType, which filters on destination,
 * each have a mapper form and a form returning Url rows; the Unit-returning members insert, delete
 * by id or change a row's destination.
 */
package com.obnerex.community.ailtn.data

import com.obnerex.community.data.Url
import com.squareup.sqldelight.Query
import com.squareup.sqldelight.Transacter

interface UrlQueries : Transacter {
  fun <T : Any> getAll(mapper: (id: Long, value_: String, destination: String) -> T): Query<T>

  fun getAll(): Query<Url>

  fun <T : Any> getByType(destination: String, mapper: (
    id: Long,
    value_: String,
    destination: String
  ) -> T): Query<T>

  fun getByType(destination: String): Query<Url>

  fun deleteById(id: Long)

  fun insert(
    id: Long?,
    value_: String,
    destination: String
  )

  fun updateDestination(newDestination: String, id: Long)
}
