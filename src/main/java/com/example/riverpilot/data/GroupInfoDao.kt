/*
 * Keeps the kanal77_infos rows for one myKey and mode in step with a server list: replaceGroups
 * upserts the given groups, then deletes the rows whose id is missing from that list, all in one
 * transaction, while groupsFlow streams the rows sorted by name.
 */
package com.example.riverpilot.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface GroupInfoDao {
    @Query("SELECT * FROM kanal77_infos WHERE myKey = :myKey AND mode = :mode ORDER BY name ASC")
    fun groupsFlow(myKey: String, mode: String): Flow<List<GroupInfoEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(groups: List<GroupInfoEntity>)

    @Query("DELETE FROM kanal77_infos WHERE myKey = :myKey AND mode = :mode AND id NOT IN (:serverIds)")
    suspend fun deleteMissing(myKey: String, mode: String, serverIds: List<String>)

    @Query("DELETE FROM kanal77_infos WHERE myKey = :myKey AND mode = :mode")
    suspend fun deleteAll(myKey: String, mode: String)

    @Transaction
    suspend fun replaceGroups(myKey: String, mode: String, groups: List<GroupInfoEntity>) {
        // An empty list goes to deleteAll, so deleteMissing never runs with an empty serverIds
        // list.
        if (groups.isEmpty()) {
            deleteAll(myKey, mode)
        } else {
            upsertAll(groups)
            deleteMissing(myKey, mode, groups.map { it.id })
        }
    }
}
