/*
 * Builds a DAO over the given database, the implementation chosen by the kind fixed at
 * construction; each invoke call constructs a new instance.
 */
package app.cache.dao;

import com.jaltevia.signage.cache.LuminaDatabase_Impl;
import com.jaltevia.signage.PlayEventDaoImpl;

import app.device.CommandQueueDaoImpl;

import kotlin.jvm.functions.Function0;

// Creates the DAO implementation selected by kind.
public final class DaoFactory implements Function0<Object> {
    public final int kind;
    public final LuminaDatabase_Impl database;

    public DaoFactory(LuminaDatabase_Impl db, int kind) {
        this.kind = kind;
        this.database = db;
    }

    @Override
    public final Object invoke() {
        int kind = this.kind;
        LuminaDatabase_Impl database = this.database;
        ManifestDaoImpl manifest;
        PlaylistCacheDaoImpl playlist;
        // Kind 0 gives the playlist cache DAO, 1 the command queue DAO and 2 the manifest DAO;
        // every other value, negatives included, falls through to the play event DAO.
        switch (kind) {
            case 0:
                playlist = new PlaylistCacheDaoImpl(database);
                return playlist;
            case 1:
                return new CommandQueueDaoImpl(database);
            case 2:
                manifest = new ManifestDaoImpl(database);
                return manifest;
            default:
                return new PlayEventDaoImpl(database);
        }
    }
}
