/*
 * Room DAO for the play_events table: it inserts events, replacing a row with the same key, reads
 * the oldest first in batches of at most limit, deletes by id or id list, counts rows and prunes
 * by time.
 */
package com.jaltevia.signage;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

@Dao
public interface PlayEventDao {
  @Insert(onConflict = OnConflictStrategy.REPLACE)
  suspend fun insert(entity: PlayEventEntity)

  @Query("SELECT * FROM play_events ORDER BY playedAt ASC LIMIT :limit")
  suspend fun getPending(limit: Int): List<PlayEventEntity>

  @Query("DELETE FROM play_events WHERE id = :id")
  suspend fun delete(id: Long)

  @Query("DELETE FROM play_events WHERE id IN (:ids)")
  suspend fun deleteByIds(ids: List<Long>)

  @Query("SELECT COUNT(*) FROM play_events")
  suspend fun count(): Int

  /**
   * Strict less-than: an event whose playedAt equals cutoff is kept.
   */
  @Query("DELETE FROM play_events WHERE playedAt < :cutoff")
  suspend fun pruneOlderThan(cutoff: Long)
}
