/*
 * Room DAO for grocery_items: reads are ordered by sortIndex, either once or as a Flow that
 * re-emits when the table changes, and writes flip check flags or swap the whole list.
 */
package app.fuel.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface GroceryDao {
    @Query("SELECT * FROM grocery_items ORDER BY sortIndex")
    fun observeAll(): Flow<List<GroceryItemEntity>>

    @Query("SELECT * FROM grocery_items ORDER BY sortIndex")
    suspend fun getAll(): List<GroceryItemEntity>

    /**
     * REPLACE lets an item with an existing id overwrite that row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(items: List<GroceryItemEntity>)

    @Query("DELETE FROM grocery_items")
    suspend fun deleteAllRows()

    @Query("UPDATE grocery_items SET isChecked = :checked WHERE id = :id")
    suspend fun setChecked(id: String, checked: Boolean)

    @Query("UPDATE grocery_items SET isChecked = 0")
    suspend fun resetChecks()

    /** Replaces the whole list: deletes all rows, then inserts the given items. */
    @Transaction
    suspend fun replaceAll(items: List<GroceryItemEntity>) {
        // Deleting first drops rows whose ids are absent from items; the transaction keeps readers
        // from seeing the empty table in between.
        deleteAllRows()
        insertAll(items)
    }
}
