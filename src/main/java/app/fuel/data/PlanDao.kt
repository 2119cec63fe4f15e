/*
 * Room access to stored plans: insert overwrites a row with a matching key, the newest plan by
 * createdAt is read once or as a stream, and the table can be cleared.
 */
package app.fuel.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface PlanDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(plan: StoredPlanEntity)

    /** El último plan, reactivo. */
    @Query("SELECT * FROM stored_plans ORDER BY createdAt DESC LIMIT 1")
    fun observeLatest(): Flow<StoredPlanEntity?>

    /** El último plan, una sola vez. */
    @Query("SELECT * FROM stored_plans ORDER BY createdAt DESC LIMIT 1")
    suspend fun getLatest(): StoredPlanEntity?

    @Query("DELETE FROM stored_plans")
    suspend fun deleteAll()

    /**
     * Running delete then insert in one transaction means a failed insert also undoes the delete,
     * and on success only this plan is left.
     */
    @Transaction
    suspend fun replaceWith(plan: StoredPlanEntity) {
        deleteAll()
        insert(plan)
    }

}
