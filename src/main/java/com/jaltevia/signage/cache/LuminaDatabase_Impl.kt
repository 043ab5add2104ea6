/*
 * Supplies the concrete Room database behind LuminaDatabase: it hands Room an open delegate, an
 * invalidation tracker and four DAOs. Each DAO accessor reads a Lazy field, so its DAO is built on
 * the first call and the same instance is returned afterwards. The invalidation tracker and
 * clearAllTables name the same six tables, so a table added to one list also has to be added to
 * the other. No type converters or auto-migrations are declared.
 */
package com.jaltevia.signage.cache

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegateMarker
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import app.cache.dao.DaoFactory
import app.cache.dao.LuminaDatabaseOpenDelegate
import com.jaltevia.signage.PlayEventDao
import com.jaltevia.signage.mdm.CommandQueueDao
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION"])
public class LuminaDatabase_Impl : LuminaDatabase() {
  /**
   * The DAOs use indexes 0 to 3, and each index is paired with the type its result is cast to. If
   * an index yields the wrong type, the cast throws ClassCastException on the first call to the
   * accessor, not when the database is constructed.
   */
  private val playlistCacheDaoLazy: Lazy<PlaylistCacheDao> = lazy(fun(): PlaylistCacheDao {
    return DaoFactory(this, 0).invoke() as PlaylistCacheDao
  })

  private val commandQueueDaoLazy: Lazy<CommandQueueDao> = lazy(fun(): CommandQueueDao {
    return DaoFactory(this, 1).invoke() as CommandQueueDao
  })

  private val manifestDaoLazy: Lazy<ManifestDao> = lazy(fun(): ManifestDao {
    return DaoFactory(this, 2).invoke() as ManifestDao
  })

  private val playEventDaoLazy: Lazy<PlayEventDao> = lazy(fun(): PlayEventDao {
    return DaoFactory(this, 3).invoke() as PlayEventDao
  })

  protected override fun createOpenDelegate(): RoomOpenDelegateMarker =
      LuminaDatabaseOpenDelegate(this)

  /** Lets the open delegate reach RoomDatabase's protected tracker set-up. */
  internal fun initInvalidationTracker(connection: SQLiteConnection) =
      internalInitInvalidationTracker(connection)


  /**
   * The shadow-table and view maps are empty, so only the six named tables are watched; writes to
   * any other table notify no observers.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val shadowTablesMap = LinkedHashMap<String, String>()
    val viewTables = LinkedHashMap<String, MutableSet<String>>()
    return InvalidationTracker(
        this,
        shadowTablesMap,
        viewTables,
        "cached_playlist_items",
        "sync_log",
        "command_queue",
        "manifest_state",
        "manifest_assets",
        "play_events"
    )
  }

  /**
   * Clears the same six tables that the invalidation tracker watches.
   */
  public override fun clearAllTables() {
    super.performClear(false, "cached_playlist_items", "sync_log", "command_queue", "manifest_state",
        "manifest_assets", "play_events")
  }

  /**
   * Each DAO maps to an empty list, so none of them needs a type converter.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap = LinkedHashMap<KClass<*>, List<KClass<*>>>()
    _typeConvertersMap[PlaylistCacheDao::class] = listOf()
    _typeConvertersMap[CommandQueueDao::class] = listOf()
    _typeConvertersMap[ManifestDao::class] = listOf()
    _typeConvertersMap[PlayEventDao::class] = listOf()
    return _typeConvertersMap
  }

  /**
   * This empty set and the empty list below mean that Room runs no auto-migrations for this
   * schema.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet = mutableSetOf<KClass<out AutoMigrationSpec>>()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations = mutableListOf<Migration>()
    return _autoMigrations
  }

  public override fun playlistCacheDao(): PlaylistCacheDao = playlistCacheDaoLazy.value

  public override fun commandQueueDao(): CommandQueueDao = commandQueueDaoLazy.value

  public override fun manifestDao(): ManifestDao = manifestDaoLazy.value

  public override fun playEventDao(): PlayEventDao = playEventDaoLazy.value

  internal companion object {
    public const val DEFAULT_VERSION: Int = 0
  }
}
