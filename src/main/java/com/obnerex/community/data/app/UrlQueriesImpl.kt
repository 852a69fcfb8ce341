/*
 * Reads and writes the url table (id, value, destination) through a SqlDriver. getAll and
 * getByType queries register in their own listener lists. Each of the three writes runs one
 * statement and then notifies both lists, so listening queries run again. getByType uses an inner
 * Query subclass that keeps the destination argument and binds it on every execution.
 */
package com.obnerex.community.data.app

import com.obnerex.community.ailtn.data.UrlQueries
import com.obnerex.community.data.Url
import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlCursor
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList

internal class UrlQueriesImpl(
  private val database: GlobalDatabaseImpl,
  private val driver: SqlDriver
) : TransacterImpl(driver), UrlQueries {
  internal val getAll: MutableList<Query<*>> = copyOnWriteList()

  /**
   * One list serves every GetByTypeQuery whatever its destination, so any write re-runs all of
   * them, matching or not.
   */
  internal val getByType: MutableList<Query<*>> = copyOnWriteList()

  override fun <T : Any> getAll(mapper: (id: Long, value_: String, destination: String) -> T):
      Query<T> = Query(-1318015165, getAll, driver, "Url.sq", "getAll", "SELECT * FROM url", { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!
    )
  })

  override fun getAll(): Query<Url> = getAll { id, value_, destination ->
    Url(
      id,
      value_,
      destination
    )
  }

  /**
   * Columns are read as id, value, destination. None may be null, since each getter result is
   * forced with !!.
   */
  override fun <T : Any> getByType(destination: String, mapper: (
    id: Long,
    value_: String,
    destination: String
  ) -> T): Query<T> = GetByTypeQuery(destination) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!
    )
  }

  override fun getByType(destination: String): Query<Url> = getByType(destination) { id, value_,
      destination_ ->
    Url(
      id,
      value_,
      destination_
    )
  }

  override fun deleteById(id: Long) {
    driver.execute(-2129665803, """DELETE FROM url WHERE id = ?""", 1) {
      bindLong(1, id)
    }
    notifyQueries(-2129665803, { database.urlQueries.getAll + database.urlQueries.getByType })
  }

  override fun insert(
    id: Long?,
    value_: String,
    destination: String
  ) {
    // INSERT OR FAIL makes a constraint conflict abort this statement with an error, so
    // notifyQueries below is not reached. A null id is bound as SQL NULL.
    driver.execute(-1252440175,
        """INSERT OR FAIL INTO url (id, value, destination) VALUES (?, ?, ?)""", 3) {
      bindLong(1, id)
      bindString(2, value_)
      bindString(3, destination)
    }
    notifyQueries(-1252440175, { database.urlQueries.getAll + database.urlQueries.getByType })
  }

  override fun updateDestination(newDestination: String, id: Long) {
    // Changes only the destination column; value and id stay as they were.
    driver.execute(-2129129555, """UPDATE url SET destination = ? WHERE id = ?""", 2) {
      bindString(1, newDestination)
      bindLong(2, id)
    }
    notifyQueries(-2129129555, { database.urlQueries.getAll + database.urlQueries.getByType })
  }

  /**
   * execute binds the stored destination each time it runs, so a re-run after notification repeats
   * the same filter; toString labels the query by file and name.
   */
  private inner class GetByTypeQuery<out T : Any>(
    val destination: String,
    mapper: (SqlCursor) -> T
  ) : Query<T>(getByType, mapper) {
    override fun execute(): SqlCursor = driver.executeQuery(-358720689,
        """SELECT * FROM url WHERE destination = ?""", 1) {
      bindString(1, destination)
    }

    override fun toString(): String = "Url.sq:getByType"
  }
}
