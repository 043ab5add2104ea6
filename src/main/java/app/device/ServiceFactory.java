/*
 * Each invoke returns one object for the owning CommandBus: kind 0 the database from getInstance,
 * 1 the owner's engine, 2 the command queue DAO, 3 to 9 a handler wired from the owner's context,
 * settings, credentials and engine, and any other kind a SyncPlayHandler. Kinds 3 and up build a
 * fresh object on every call, so a caller wanting one shared handler must keep the first result.
 */
package app.device;

import android.content.Context;

import com.jaltevia.signage.CredentialsRepository;
import com.jaltevia.signage.DeviceSettings;
import com.jaltevia.signage.PlaybackEngine;
import com.jaltevia.signage.cache.LuminaDatabase;

import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineScopeKt;

// Lazily creates the database, DAO and command handlers of a NetworkHealthLoop; kind selects which one.
public final class ServiceFactory implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final CommandBus owner;

    public ServiceFactory(CommandBus owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public Object invoke() {
        switch (this.kind) {
            case 0:
                return LuminaDatabase.MIGRATION_LOCK.getInstance(this.owner.appContext);
            case 1:
                return this.owner.playbackEngine;
            case 2:
                // database must yield the kind 0 database; any other value makes this cast
                // throw.
                return ((LuminaDatabase) this.owner.database.getValue()).commandQueueDao();
            case 3: {
                Context appContext = owner.appContext;
                DisplayCommandHandler displayHandler = new DisplayCommandHandler(appContext);
                // The display handler takes the settings through setDeviceState, while the system
                // and settings handlers get them by assigning session after construction.
                displayHandler.setDeviceState(owner.appSettings);
                return displayHandler;
            }
            case 4: {
                Context appContext = owner.appContext;
                PlaybackEngine playbackEngine = owner.playbackEngine;
                SystemCommandHandler systemHandler = new SystemCommandHandler(appContext, playbackEngine);
                systemHandler.session = owner.appSettings;
                return systemHandler;
            }
            case 5: {
                Context appContext = owner.appContext;
                CredentialsRepository credentials = owner.credentials;
                SettingsHandler settingsHandler = new SettingsHandler(appContext, credentials);
                settingsHandler.session = owner.appSettings;
                return settingsHandler;
            }
            case 6: {
                Context appContext = owner.appContext;
                CredentialsRepository credentials = owner.credentials;
                PlaybackEngine playbackEngine = owner.playbackEngine;
                return new CacheCommandHandler(appContext, credentials, playbackEngine);
            }
            case 7: {
                PlaybackEngine playbackEngine = this.owner.playbackEngine;
                PlaybackHandler playbackHandler = new PlaybackHandler();
                playbackHandler.engine = playbackEngine;
                return playbackHandler;
            }
            case 8: {
                Context appContext = this.owner.appContext;
                return new OtaInstaller(appContext);
            }
            case 9: {
                Context appContext = owner.appContext;
                DeviceSettings appSettings = owner.appSettings;
                // MaintenanceHandler gets a kind 1 factory rather than the engine itself, so it
                // reads owner.playbackEngine each time it invokes it, not once here.
                ServiceFactory engineFactory = new ServiceFactory(owner, 1);
                return new MaintenanceHandler(appContext, appSettings, engineFactory);
            }
            default: {
                DeviceSettings appSettings = owner.appSettings;
                CoroutineDispatcher dispatcher = kotlinx.coroutines.Dispatchers.getIO();
                // A supervisor job with no parent, so one failed child coroutine does not cancel
                // the others; each default invoke makes a new scope on the IO dispatcher.
                CompletableJob job = kotlinx.coroutines.SupervisorKt.SupervisorJob(null);
                dispatcher.getClass();
                return new SyncPlayHandler(appSettings,
                        CoroutineScopeKt.CoroutineScope(dispatcher.plus(job)),
                        owner.playbackEngine);
            }
        }
    }
}
