/*
 * Builds and checks the on-disk layout of a Room database with six app tables: cached playlist
 * items, sync log, command queue, manifest state, manifest assets and play events. Room calls
 * these callbacks while opening the database. createAllTables lays out a new file, dropAllTables
 * clears the app tables, onOpen hooks up change tracking, and onPreMigrate prepares for
 * migrations. onValidateSchema compares the expected table descriptions with what SQLite reports
 * for the file. The DDL strings and the TableInfo descriptions describe the same tables, so a
 * change to one must be made in the other, or validation fails on the next open.
 */
package app.cache.dao

import androidx.room.RoomOpenDelegate
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import com.jaltevia.signage.cache.LuminaDatabase_Impl

/**
 * Passes Room the schema version 9 plus two identity hashes. The first hash is also written into
 * room_master_table by createAllTables, so the two literals must stay equal. The database
 * reference is used only in onOpen, to start invalidation tracking on the connection.
 */
public class LuminaDatabaseOpenDelegate(
    public val `database`: LuminaDatabase_Impl,
) : RoomOpenDelegate(9, "ea302c7a78bfd2140848b220b92135e8",
    "31bf459ad6d0a2df985205dc769de76a") {
  /**
   * Every statement uses IF NOT EXISTS, so running this on a file that already holds some of these
   * tables leaves those tables and their rows in place and only adds what is missing. Statement
   * order matters only in that each index follows the table it indexes.
   */
  public override fun createAllTables(connection: SQLiteConnection) {
    // rowId uses AUTOINCREMENT, so SQLite never hands out the id of a deleted row again; localPath
    // is the only nullable column here. The table also has an integer id column that is separate
    // from rowId and is not a key.
    connection.execSQL(
        "CREATE TABLE IF NOT EXISTS `cached_playlist_items` (`rowId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `deviceId` TEXT NOT NULL, `id` INTEGER NOT NULL, `itemId` INTEGER NOT NULL, `mediaId` INTEGER NOT NULL, `playlistId` INTEGER NOT NULL, `position` INTEGER NOT NULL, `name` TEXT NOT NULL, `type` TEXT NOT NULL, `url` TEXT NOT NULL, `duration` INTEGER NOT NULL, `volume` INTEGER NOT NULL, `cachedAt` INTEGER NOT NULL, `playlistName` TEXT NOT NULL, `assignedAt` TEXT NOT NULL, `manifestHash` TEXT NOT NULL, `localPath` TEXT, `downloadState` TEXT NOT NULL)")
    // A composite index on (deviceId, position) lets lookups filtered by device read items in
    // position order from the index itself.
    connection.execSQL(
        "CREATE INDEX IF NOT EXISTS `index_cached_playlist_items_deviceId_position` ON `cached_playlist_items` (`deviceId`, `position`)")
    // success and servedFromCache are stored as INTEGER, and errorMessage is NOT NULL, so each row
    // must supply some text even when nothing failed.
    connection.execSQL(
        "CREATE TABLE IF NOT EXISTS `sync_log` (`rowId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `deviceId` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `success` INTEGER NOT NULL, `itemCount` INTEGER NOT NULL, `playlistId` INTEGER NOT NULL, `playlistName` TEXT NOT NULL, `errorMessage` TEXT NOT NULL, `servedFromCache` INTEGER NOT NULL, `cacheAgeMs` INTEGER NOT NULL)")
    connection.execSQL(
        "CREATE INDEX IF NOT EXISTS `index_sync_log_deviceId_timestamp` ON `sync_log` (`deviceId`, `timestamp`)")
    // Unlike the other tables, the key here is named id. executingAt, completedAt, errorMessage
    // and resultPayload are the only nullable columns, so a row can be inserted before those
    // values exist.
    connection.execSQL(
        "CREATE TABLE IF NOT EXISTS `command_queue` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `serverId` TEXT NOT NULL, `type` TEXT NOT NULL, `payloadJson` TEXT NOT NULL, `category` TEXT NOT NULL, `status` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `executingAt` INTEGER, `completedAt` INTEGER, `attemptCount` INTEGER NOT NULL, `maxRetries` INTEGER NOT NULL, `isFatal` INTEGER NOT NULL, `errorMessage` TEXT, `resultPayload` TEXT, `ackSent` INTEGER NOT NULL)")
    // Unique index: a second command_queue row with the same serverId breaks the constraint, so
    // each server id appears at most once in the queue.
    connection.execSQL(
        "CREATE UNIQUE INDEX IF NOT EXISTS `index_command_queue_serverId` ON `command_queue` (`serverId`)")
    connection.execSQL(
        "CREATE INDEX IF NOT EXISTS `index_command_queue_status` ON `command_queue` (`status`)")
    connection.execSQL(
        "CREATE INDEX IF NOT EXISTS `index_command_queue_category` ON `command_queue` (`category`)")
    connection.execSQL(
        "CREATE INDEX IF NOT EXISTS `index_command_queue_createdAt` ON `command_queue` (`createdAt`)")
    // The key is deviceId alone, declared as a table-level PRIMARY KEY with no AUTOINCREMENT. That
    // allows at most one manifest_state row per device, and writing another row for the same
    // device needs a replace or an update.
    connection.execSQL(
        "CREATE TABLE IF NOT EXISTS `manifest_state` (`deviceId` TEXT NOT NULL, `manifestHash` TEXT NOT NULL, `manifestJson` TEXT NOT NULL, `contentType` TEXT NOT NULL, `contentId` TEXT, `contentName` TEXT NOT NULL, `templateId` TEXT, `playlistId` INTEGER, `isImmediate` INTEGER NOT NULL, `scheduleStartMs` INTEGER, `scheduleEndMs` INTEGER, `totalAssets` INTEGER NOT NULL, `downloadedAssets` INTEGER NOT NULL, `downloadState` TEXT NOT NULL, `localPlayUri` TEXT, `receivedAt` INTEGER NOT NULL, `activatedAt` INTEGER, `publishJobId` INTEGER, PRIMARY KEY(`deviceId`))")
    connection.execSQL(
        "CREATE INDEX IF NOT EXISTS `index_manifest_state_deviceId` ON `manifest_state` (`deviceId`)")
    // Each asset row records the manifestHash it belongs to, as well as download progress in
    // state, bytesDownloaded and the nullable localPath and completedAt.
    connection.execSQL(
        "CREATE TABLE IF NOT EXISTS `manifest_assets` (`rowId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `deviceId` TEXT NOT NULL, `manifestHash` TEXT NOT NULL, `assetKey` TEXT NOT NULL, `assetType` TEXT NOT NULL, `url` TEXT NOT NULL, `fileSize` INTEGER, `contentHash` TEXT, `localPath` TEXT, `state` TEXT NOT NULL, `bytesDownloaded` INTEGER NOT NULL, `duration` INTEGER NOT NULL, `volume` INTEGER NOT NULL, `position` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `completedAt` INTEGER)")
    connection.execSQL(
        "CREATE INDEX IF NOT EXISTS `index_manifest_assets_deviceId_manifestHash` ON `manifest_assets` (`deviceId`, `manifestHash`)")
    // Unique on (deviceId, assetKey), so one device cannot hold two asset rows with the same key,
    // even under different manifestHash values. The non-unique index above serves lookups by
    // device and manifest.
    connection.execSQL(
        "CREATE UNIQUE INDEX IF NOT EXISTS `index_manifest_assets_deviceId_assetKey` ON `manifest_assets` (`deviceId`, `assetKey`)")
    // mediaId, mediaType and playlistId are nullable, so a play event can be recorded without
    // them. mediaName, durationMs and playedAt are required.
    connection.execSQL(
        "CREATE TABLE IF NOT EXISTS `play_events` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `deviceId` TEXT NOT NULL, `mediaId` INTEGER, `mediaName` TEXT NOT NULL, `mediaType` TEXT, `playlistId` INTEGER, `durationMs` INTEGER NOT NULL, `playedAt` INTEGER NOT NULL)")
    connection.execSQL(
        "CREATE INDEX IF NOT EXISTS `index_play_events_deviceId_playedAt` ON `play_events` (`deviceId`, `playedAt`)")
    // Room's own bookkeeping table. It is created here after the app tables and is not named in
    // dropAllTables.
    connection.execSQL(
        "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
    // INSERT OR REPLACE on primary key 42 keeps exactly one hash row. Rerunning this overwrites
    // that row rather than adding a second one.
    connection.execSQL(
        "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'ea302c7a78bfd2140848b220b92135e8')")
  }

  /**
   * Drops only the six app tables. room_master_table and its hash row survive, and a later
   * createAllTables rewrites that row in place. Indexes go with their tables when the tables are
   * dropped.
   */
  public override fun dropAllTables(connection: SQLiteConnection) {
    connection.execSQL("DROP TABLE IF EXISTS `cached_playlist_items`")
    connection.execSQL("DROP TABLE IF EXISTS `sync_log`")
    connection.execSQL("DROP TABLE IF EXISTS `command_queue`")
    connection.execSQL("DROP TABLE IF EXISTS `manifest_state`")
    connection.execSQL("DROP TABLE IF EXISTS `manifest_assets`")
    connection.execSQL("DROP TABLE IF EXISTS `play_events`")
  }

  /**
   * No extra setup runs after tables are created; the body is empty.
   */
  public override fun onCreate(connection: SQLiteConnection) {
  }

  /**
   * Starts Room's invalidation tracker on this connection, which is how observers of these tables
   * learn about writes. It runs on each open, not only on first creation.
   */
  public override fun onOpen(connection: SQLiteConnection) {
    database.initInvalidationTracker(connection)
  }

  /**
   * Removes Room's FTS content-sync triggers before any migration runs. None of the tables created
   * in this class are declared as FTS tables.
   */
  public override fun onPreMigrate(connection: SQLiteConnection) {
    dropFtsSyncTriggers(connection)
  }

  /**
   * Nothing runs after migrations; the body is empty.
   */
  public override fun onPostMigrate(connection: SQLiteConnection) {
  }

  /**
   * Checks the tables one at a time in the same order createAllTables makes them. For each table
   * it builds the expected TableInfo, reads the actual one from the connection with read, and
   * returns a failed result on the first mismatch. Tables after a failing one are therefore not
   * checked. The failure message names the table and its entity class, then prints the expected
   * description followed by the found one.
   */
  public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
    val _columnsCachedPlaylistItems: MutableMap<String, TableInfo.Column> = mutableMapOf()
    // Column arguments are name, type, not-null flag, primary-key position, default value and
    // origin. For example, ("rowId", "INTEGER", true, 1) means NOT NULL and first column of the
    // primary key, while 0 marks a column outside the key. No column has a default value.
    _columnsCachedPlaylistItems.put("rowId", TableInfo.Column("rowId", "INTEGER", true, 1, null,
        TableInfo.CREATED_FROM_ENTITY))
    _columnsCachedPlaylistItems.put("deviceId", TableInfo.Column("deviceId", "TEXT", true, 0, null,
        TableInfo.CREATED_FROM_ENTITY))
    _columnsCachedPlaylistItems.put("id", TableInfo.Column("id", "INTEGER", true, 0, null,
        TableInfo.CREATED_FROM_ENTITY))
    _columnsCachedPlaylistItems.put("itemId", TableInfo.Column("itemId", "INTEGER", true, 0, null,
        TableInfo.CREATED_FROM_ENTITY))
    _columnsCachedPlaylistItems.put("mediaId", TableInfo.Column("mediaId", "INTEGER", true, 0, null,
        TableInfo.CREATED_FROM_ENTITY))
    _columnsCachedPlaylistItems.put("playlistId", TableInfo.Column("playlistId", "INTEGER", true, 0,
        null, TableInfo.CREATED_FROM_ENTITY))
    _columnsCachedPlaylistItems.put("position", TableInfo.Column("position", "INTEGER", true, 0,
        null, TableInfo.CREATED_FROM_ENTITY))
    _columnsCachedPlaylistItems.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
        TableInfo.CREATED_FROM_ENTITY))
    _columnsCachedPlaylistItems.put("type", TableInfo.Column("type", "TEXT", true, 0, null,
        TableInfo.CREATED_FROM_ENTITY))
    _columnsCachedPlaylistItems.put("url", TableInfo.Column("url", "TEXT", true, 0, null,
        TableInfo.CREATED_FROM_ENTITY))
    _columnsCachedPlaylistItems.put("duration", TableInfo.Column("duration", "INTEGER", true, 0,
        null, TableInfo.CREATED_FROM_ENTITY))
    _columnsCachedPlaylistItems.put("volume", TableInfo.Column("volume", "INTEGER", true, 0, null,
        TableInfo.CREATED_FROM_ENTITY))
    _columnsCachedPlaylistItems.put("cachedAt", TableInfo.Column("cachedAt", "INTEGER", true, 0,
        null, TableInfo.CREATED_FROM_ENTITY))
    _columnsCachedPlaylistItems.put("playlistName", TableInfo.Column("playlistName", "TEXT", true, 0,
        null, TableInfo.CREATED_FROM_ENTITY))
    _columnsCachedPlaylistItems.put("assignedAt", TableInfo.Column("assignedAt", "TEXT", true, 0,
        null, TableInfo.CREATED_FROM_ENTITY))
    _columnsCachedPlaylistItems.put("manifestHash", TableInfo.Column("manifestHash", "TEXT", true,
        0, null, TableInfo.CREATED_FROM_ENTITY))
    // false here matches the nullable localPath in the CREATE TABLE. Making the column NOT NULL in
    // only one of the two places fails validation.
    _columnsCachedPlaylistItems.put("localPath", TableInfo.Column("localPath", "TEXT", false, 0,
        null, TableInfo.CREATED_FROM_ENTITY))
    _columnsCachedPlaylistItems.put("downloadState", TableInfo.Column("downloadState", "TEXT",
        true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    // The set stays empty because no table in this schema declares a foreign key. The existing
    // table must therefore report none either.
    val _foreignKeysCachedPlaylistItems: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
    val _indicesCachedPlaylistItems: MutableSet<TableInfo.Index> = mutableSetOf()
    // The name, unique flag, column list and sort orders must match the CREATE INDEX statement.
    // ASC matches the default order SQLite gives index columns when none is written.
    _indicesCachedPlaylistItems.add(TableInfo.Index("index_cached_playlist_items_deviceId_position",
        false, listOf("deviceId", "position"), listOf("ASC", "ASC")))
    val _infoCachedPlaylistItems: TableInfo = TableInfo("cached_playlist_items",
        _columnsCachedPlaylistItems, _foreignKeysCachedPlaylistItems, _indicesCachedPlaylistItems)
    // Reads the live description of the table from the open connection, including its columns,
    // foreign keys and indexes, for comparison with the expected one.
    val _existingCachedPlaylistItems: TableInfo = read(connection, "cached_playlist_items")
    // Any difference between the expected and the found description returns at once with isValid
    // false, so later tables are not read.
    if (!_infoCachedPlaylistItems.equals(_existingCachedPlaylistItems)) {
      return ValidationResult(false,
          "cached_playlist_items(com.jaltevia.signage.cache.CachedPlaylistItem).\n Expected:\n${_infoCachedPlaylistItems}\n Found:\n${_existingCachedPlaylistItems}")
    }
    // Every sync_log column is NOT NULL, which matches the DDL. The two booleans-by-name, success
    // and servedFromCache, are described with type INTEGER.
    val _columnsSyncLog: MutableMap<String, TableInfo.Column> = mutableMapOf()
    _columnsSyncLog.put("rowId", TableInfo.Column("rowId", "INTEGER", true, 1, null,
        TableInfo.CREATED_FROM_ENTITY))
    _columnsSyncLog.put("deviceId", TableInfo.Column("deviceId", "TEXT", true, 0, null,
        TableInfo.CREATED_FROM_ENTITY))
    _columnsSyncLog.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null,
        TableInfo.CREATED_FROM_ENTITY))
    _columnsSyncLog.put("success", TableInfo.Column("success", "INTEGER", true, 0, null,
        TableInfo.CREATED_FROM_ENTITY))
    _columnsSyncLog.put("itemCount", TableInfo.Column("itemCount", "INTEGER", true, 0, null,
        TableInfo.CREATED_FROM_ENTITY))
    _columnsSyncLog.put("playlistId", TableInfo.Column("playlistId", "INTEGER", true, 0, null,
        TableInfo.CREATED_FROM_ENTITY))
    _columnsSyncLog.put("playlistName", TableInfo.Column("playlistName", "TEXT", true, 0, null,
        TableInfo.CREATED_FROM_ENTITY))
    _columnsSyncLog.put("errorMessage", TableInfo.Column("errorMessage", "TEXT", true, 0, null,
        TableInfo.CREATED_FROM_ENTITY))
    _columnsSyncLog.put("servedFromCache", TableInfo.Column("servedFromCache", "INTEGER", true, 0,
        null, TableInfo.CREATED_FROM_ENTITY))
    _columnsSyncLog.put("cacheAgeMs", TableInfo.Column("cacheAgeMs", "INTEGER", true, 0, null,
        TableInfo.CREATED_FROM_ENTITY))
    val _foreignKeysSyncLog: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
    val _indicesSyncLog: MutableSet<TableInfo.Index> = mutableSetOf()
    _indicesSyncLog.add(TableInfo.Index("index_sync_log_deviceId_timestamp", false,
        listOf("deviceId", "timestamp"), listOf("ASC", "ASC")))
    val _infoSyncLog: TableInfo = TableInfo("sync_log", _columnsSyncLog, _foreignKeysSyncLog,
        _indicesSyncLog)
    val _existingSyncLog: TableInfo = read(connection, "sync_log")
    if (!_infoSyncLog.equals(_existingSyncLog)) {
      return ValidationResult(false,
          "sync_log(com.jaltevia.signage.cache.SyncLogEntry).\n Expected:\n${_infoSyncLog}\n Found:\n${_existingSyncLog}")
    }
    // Primary-key position 1 sits on id here, not rowId, which mirrors the command_queue DDL.
    val _columnsCommandQueue: MutableMap<String, TableInfo.Column> = mutableMapOf()
    _columnsCommandQueue.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
        TableInfo.CREATED_FROM_ENTITY))
    _columnsCommandQueue.put("serverId", TableInfo.Column("serverId", "TEXT", true, 0, null,
        TableInfo.CREATED_FROM_ENTITY))
    _columnsCommandQueue.put("type", TableInfo.Column("type", "TEXT", true, 0, null,
        TableInfo.CREATED_FROM_ENTITY))
    _columnsCommandQueue.put("payloadJson", TableInfo.Column("payloadJson", "TEXT", true, 0, null,
        TableInfo.CREATED_FROM_ENTITY))
    _columnsCommandQueue.put("category", TableInfo.Column("category", "TEXT", true, 0, null,
        TableInfo.CREATED_FROM_ENTITY))
    _columnsCommandQueue.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
        TableInfo.CREATED_FROM_ENTITY))
    _columnsCommandQueue.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
        TableInfo.CREATED_FROM_ENTITY))
    // executingAt and completedAt are described as nullable (false), matching the columns that
    // have no NOT NULL in the CREATE TABLE.
    _columnsCommandQueue.put("executingAt", TableInfo.Column("executingAt", "INTEGER", false, 0,
        null, TableInfo.CREATED_FROM_ENTITY))
    _columnsCommandQueue.put("completedAt", TableInfo.Column("completedAt", "INTEGER", false, 0,
        null, TableInfo.CREATED_FROM_ENTITY))
    _columnsCommandQueue.put("attemptCount", TableInfo.Column("attemptCount", "INTEGER", true, 0,
        null, TableInfo.CREATED_FROM_ENTITY))
    _columnsCommandQueue.put("maxRetries", TableInfo.Column("maxRetries", "INTEGER", true, 0, null,
        TableInfo.CREATED_FROM_ENTITY))
    _columnsCommandQueue.put("isFatal", TableInfo.Column("isFatal", "INTEGER", true, 0, null,
        TableInfo.CREATED_FROM_ENTITY))
    _columnsCommandQueue.put("errorMessage", TableInfo.Column("errorMessage", "TEXT", false, 0,
        null, TableInfo.CREATED_FROM_ENTITY))
    _columnsCommandQueue.put("resultPayload", TableInfo.Column("resultPayload", "TEXT", false, 0,
        null, TableInfo.CREATED_FROM_ENTITY))
    _columnsCommandQueue.put("ackSent", TableInfo.Column("ackSent", "INTEGER", true, 0, null,
        TableInfo.CREATED_FROM_ENTITY))
    val _foreignKeysCommandQueue: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
    val _indicesCommandQueue: MutableSet<TableInfo.Index> = mutableSetOf()
    // true marks this index as unique. It must stay true to match CREATE UNIQUE INDEX on serverId,
    // while the other three command_queue indexes are false.
    _indicesCommandQueue.add(TableInfo.Index("index_command_queue_serverId", true, listOf("serverId"),
        listOf("ASC")))
    _indicesCommandQueue.add(TableInfo.Index("index_command_queue_status", false, listOf("status"),
        listOf("ASC")))
    _indicesCommandQueue.add(TableInfo.Index("index_command_queue_category", false, listOf("category"),
        listOf("ASC")))
    _indicesCommandQueue.add(TableInfo.Index("index_command_queue_createdAt", false,
        listOf("createdAt"), listOf("ASC")))
    val _infoCommandQueue: TableInfo = TableInfo("command_queue", _columnsCommandQueue,
        _foreignKeysCommandQueue, _indicesCommandQueue)
    val _existingCommandQueue: TableInfo = read(connection, "command_queue")
    if (!_infoCommandQueue.equals(_existingCommandQueue)) {
      return ValidationResult(false,
          "command_queue(com.jaltevia.signage.mdm.CommandEntity).\n Expected:\n${_infoCommandQueue}\n Found:\n${_existingCommandQueue}")
    }
    // manifest_state has eight nullable columns: contentId, templateId, playlistId,
    // scheduleStartMs, scheduleEndMs, localPlayUri, activatedAt and publishJobId. Each is
    // described with not-null false.
    val _columnsManifestState: MutableMap<String, TableInfo.Column> = mutableMapOf()
    // deviceId is TEXT with primary-key position 1, which matches PRIMARY KEY(`deviceId`) in the
    // DDL even though the column carries no AUTOINCREMENT.
    _columnsManifestState.put("deviceId", TableInfo.Column("deviceId", "TEXT", true, 1, null,
        TableInfo.CREATED_FROM_ENTITY))
    _columnsManifestState.put("manifestHash", TableInfo.Column("manifestHash", "TEXT", true, 0, null,
        TableInfo.CREATED_FROM_ENTITY))
    _columnsManifestState.put("manifestJson", TableInfo.Column("manifestJson", "TEXT", true, 0, null,
        TableInfo.CREATED_FROM_ENTITY))
    _columnsManifestState.put("contentType", TableInfo.Column("contentType", "TEXT", true, 0, null,
        TableInfo.CREATED_FROM_ENTITY))
    _columnsManifestState.put("contentId", TableInfo.Column("contentId", "TEXT", false, 0, null,
        TableInfo.CREATED_FROM_ENTITY))
    _columnsManifestState.put("contentName", TableInfo.Column("contentName", "TEXT", true, 0, null,
        TableInfo.CREATED_FROM_ENTITY))
    _columnsManifestState.put("templateId", TableInfo.Column("templateId", "TEXT", false, 0, null,
        TableInfo.CREATED_FROM_ENTITY))
    _columnsManifestState.put("playlistId", TableInfo.Column("playlistId", "INTEGER", false, 0,
        null, TableInfo.CREATED_FROM_ENTITY))
    _columnsManifestState.put("isImmediate", TableInfo.Column("isImmediate", "INTEGER", true, 0,
        null, TableInfo.CREATED_FROM_ENTITY))
    _columnsManifestState.put("scheduleStartMs", TableInfo.Column("scheduleStartMs", "INTEGER", false,
        0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsManifestState.put("scheduleEndMs", TableInfo.Column("scheduleEndMs", "INTEGER", false, 0,
        null, TableInfo.CREATED_FROM_ENTITY))
    _columnsManifestState.put("totalAssets", TableInfo.Column("totalAssets", "INTEGER", true, 0,
        null, TableInfo.CREATED_FROM_ENTITY))
    _columnsManifestState.put("downloadedAssets", TableInfo.Column("downloadedAssets", "INTEGER",
        true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsManifestState.put("downloadState", TableInfo.Column("downloadState", "TEXT", true, 0,
        null, TableInfo.CREATED_FROM_ENTITY))
    _columnsManifestState.put("localPlayUri", TableInfo.Column("localPlayUri", "TEXT", false, 0, null,
        TableInfo.CREATED_FROM_ENTITY))
    _columnsManifestState.put("receivedAt", TableInfo.Column("receivedAt", "INTEGER", true, 0, null,
        TableInfo.CREATED_FROM_ENTITY))
    _columnsManifestState.put("activatedAt", TableInfo.Column("activatedAt", "INTEGER", false, 0,
        null, TableInfo.CREATED_FROM_ENTITY))
    _columnsManifestState.put("publishJobId", TableInfo.Column("publishJobId", "INTEGER", false, 0,
        null, TableInfo.CREATED_FROM_ENTITY))
    val _foreignKeysManifestState: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
    val _indicesManifestState: MutableSet<TableInfo.Index> = mutableSetOf()
    // This describes the separate CREATE INDEX on deviceId. It has to be listed as well, because
    // the index exists in the file alongside the primary key.
    _indicesManifestState.add(TableInfo.Index("index_manifest_state_deviceId", false, listOf("deviceId"),
        listOf("ASC")))
    val _infoManifestState: TableInfo = TableInfo("manifest_state", _columnsManifestState,
        _foreignKeysManifestState, _indicesManifestState)
    val _existingManifestState: TableInfo = read(connection, "manifest_state")
    if (!_infoManifestState.equals(_existingManifestState)) {
      return ValidationResult(false,
          "manifest_state(com.jaltevia.signage.cache.ManifestEntity).\n Expected:\n${_infoManifestState}\n Found:\n${_existingManifestState}")
    }
    // The manifest_assets description has sixteen columns. fileSize, contentHash, localPath and
    // completedAt are the nullable ones.
    val _columnsManifestAssets: MutableMap<String, TableInfo.Column> = mutableMapOf()
    _columnsManifestAssets.put("rowId", TableInfo.Column("rowId", "INTEGER", true, 1, null,
        TableInfo.CREATED_FROM_ENTITY))
    _columnsManifestAssets.put("deviceId", TableInfo.Column("deviceId", "TEXT", true, 0, null,
        TableInfo.CREATED_FROM_ENTITY))
    _columnsManifestAssets.put("manifestHash", TableInfo.Column("manifestHash", "TEXT", true, 0, null,
        TableInfo.CREATED_FROM_ENTITY))
    _columnsManifestAssets.put("assetKey", TableInfo.Column("assetKey", "TEXT", true, 0, null,
        TableInfo.CREATED_FROM_ENTITY))
    _columnsManifestAssets.put("assetType", TableInfo.Column("assetType", "TEXT", true, 0, null,
        TableInfo.CREATED_FROM_ENTITY))
    _columnsManifestAssets.put("url", TableInfo.Column("url", "TEXT", true, 0, null,
        TableInfo.CREATED_FROM_ENTITY))
    _columnsManifestAssets.put("fileSize", TableInfo.Column("fileSize", "INTEGER", false, 0, null,
        TableInfo.CREATED_FROM_ENTITY))
    _columnsManifestAssets.put("contentHash", TableInfo.Column("contentHash", "TEXT", false, 0, null,
        TableInfo.CREATED_FROM_ENTITY))
    _columnsManifestAssets.put("localPath", TableInfo.Column("localPath", "TEXT", false, 0, null,
        TableInfo.CREATED_FROM_ENTITY))
    _columnsManifestAssets.put("state", TableInfo.Column("state", "TEXT", true, 0, null,
        TableInfo.CREATED_FROM_ENTITY))
    _columnsManifestAssets.put("bytesDownloaded", TableInfo.Column("bytesDownloaded", "INTEGER", true,
        0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsManifestAssets.put("duration", TableInfo.Column("duration", "INTEGER", true, 0, null,
        TableInfo.CREATED_FROM_ENTITY))
    _columnsManifestAssets.put("volume", TableInfo.Column("volume", "INTEGER", true, 0, null,
        TableInfo.CREATED_FROM_ENTITY))
    _columnsManifestAssets.put("position", TableInfo.Column("position", "INTEGER", true, 0, null,
        TableInfo.CREATED_FROM_ENTITY))
    _columnsManifestAssets.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
        TableInfo.CREATED_FROM_ENTITY))
    _columnsManifestAssets.put("completedAt", TableInfo.Column("completedAt", "INTEGER", false, 0,
        null, TableInfo.CREATED_FROM_ENTITY))
    val _foreignKeysManifestAssets: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
    val _indicesManifestAssets: MutableSet<TableInfo.Index> = mutableSetOf()
    _indicesManifestAssets.add(TableInfo.Index("index_manifest_assets_deviceId_manifestHash", false,
        listOf("deviceId", "manifestHash"), listOf("ASC", "ASC")))
    // The second manifest_assets index is unique (true), matching CREATE UNIQUE INDEX on
    // (deviceId, assetKey). The first one is not unique.
    _indicesManifestAssets.add(TableInfo.Index("index_manifest_assets_deviceId_assetKey", true,
        listOf("deviceId", "assetKey"), listOf("ASC", "ASC")))
    val _infoManifestAssets: TableInfo = TableInfo("manifest_assets", _columnsManifestAssets,
        _foreignKeysManifestAssets, _indicesManifestAssets)
    val _existingManifestAssets: TableInfo = read(connection, "manifest_assets")
    if (!_infoManifestAssets.equals(_existingManifestAssets)) {
      return ValidationResult(false,
          "manifest_assets(com.jaltevia.signage.cache.ManifestAssetEntity).\n Expected:\n${_infoManifestAssets}\n Found:\n${_existingManifestAssets}")
    }
    // play_events uses id as its autoincrement key, like command_queue. mediaId, mediaType and
    // playlistId are described as nullable.
    val _columnsPlayEvents: MutableMap<String, TableInfo.Column> = mutableMapOf()
    _columnsPlayEvents.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
        TableInfo.CREATED_FROM_ENTITY))
    _columnsPlayEvents.put("deviceId", TableInfo.Column("deviceId", "TEXT", true, 0, null,
        TableInfo.CREATED_FROM_ENTITY))
    _columnsPlayEvents.put("mediaId", TableInfo.Column("mediaId", "INTEGER", false, 0, null,
        TableInfo.CREATED_FROM_ENTITY))
    _columnsPlayEvents.put("mediaName", TableInfo.Column("mediaName", "TEXT", true, 0, null,
        TableInfo.CREATED_FROM_ENTITY))
    _columnsPlayEvents.put("mediaType", TableInfo.Column("mediaType", "TEXT", false, 0, null,
        TableInfo.CREATED_FROM_ENTITY))
    _columnsPlayEvents.put("playlistId", TableInfo.Column("playlistId", "INTEGER", false, 0, null,
        TableInfo.CREATED_FROM_ENTITY))
    _columnsPlayEvents.put("durationMs", TableInfo.Column("durationMs", "INTEGER", true, 0, null,
        TableInfo.CREATED_FROM_ENTITY))
    _columnsPlayEvents.put("playedAt", TableInfo.Column("playedAt", "INTEGER", true, 0, null,
        TableInfo.CREATED_FROM_ENTITY))
    val _foreignKeysPlayEvents: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
    val _indicesPlayEvents: MutableSet<TableInfo.Index> = mutableSetOf()
    _indicesPlayEvents.add(TableInfo.Index("index_play_events_deviceId_playedAt", false,
        listOf("deviceId", "playedAt"), listOf("ASC", "ASC")))
    val _infoPlayEvents: TableInfo = TableInfo("play_events", _columnsPlayEvents,
        _foreignKeysPlayEvents, _indicesPlayEvents)
    val _existingPlayEvents: TableInfo = read(connection, "play_events")
    // This is the last table checked; a mismatch here still returns before the success result
    // below.
    if (!_infoPlayEvents.equals(_existingPlayEvents)) {
      return ValidationResult(false,
          "play_events(com.jaltevia.signage.PlayEventEntity).\n Expected:\n${_infoPlayEvents}\n Found:\n${_existingPlayEvents}")
    }
    // Reached only when all six tables matched their expected descriptions; the null message marks
    // a passing check.
    return ValidationResult(true, null)
  }
}
