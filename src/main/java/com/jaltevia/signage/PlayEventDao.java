package com.jaltevia.signage;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import kotlinbase.KotlinUnit;

import kotlin.coroutines.Continuation;

import java.util.List;

@Dao
public interface PlayEventDao {
  /**
   * A row with the same key overwrites the stored one instead of failing.
   */
  @Insert(onConflict = OnConflictStrategy.REPLACE)
  Object insert(PlayEventEntity entity, Continuation<? super KotlinUnit> continuation);

  /**
   * Oldest first, and at most limit rows.
   */
  @Query("SELECT * FROM play_events ORDER BY playedAt ASC LIMIT :limit")
  Object getPending(int limit, Continuation<? super List<PlayEventEntity>> continuation);

  @Query("DELETE FROM play_events WHERE id = :id")
  Object delete(long id, Continuation<? super KotlinUnit> continuation);

  @Query("DELETE FROM play_events WHERE id IN (:ids)")
  Object deleteByIds(List<Long> ids, Continuation<? super KotlinUnit> continuation);

  @Query("SELECT COUNT(*) FROM play_events")
  Object count(Continuation<? super Integer> continuation);

  /**
   * Strictly older only: rows whose playedAt equals cutoff are kept. The cutoff uses playedAt's
   * own units.
   */
  @Query("DELETE FROM play_events WHERE playedAt < :cutoff")
  Object pruneOlderThan(long cutoff, Continuation<? super KotlinUnit> continuation);
}
