package app.device;

import android.content.Context;

import com.jaltevia.signage.CredentialsRepository;
import com.jaltevia.signage.DeviceSettings;
import com.jaltevia.signage.PlaybackEngine;
import com.jaltevia.signage.cache.LuminaDatabase;

import k7.e0_2;
import k7.n0_2;
import k7.x1_2;

// Lazily creates the database, DAO and command handlers of a NetworkHealthLoop; kind selects which one.
public final class ServiceFactory implements c7.a_2 {
    public final int kind;
    public final NetworkHealthLoop owner;

    public ServiceFactory(NetworkHealthLoop owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public Object invoke() {
        // Every kind but 0, 1 and 2 builds a new object on each invoke; any caching is up to the
        // caller.
        switch (this.kind) {
            case 0:
                // Kind 0 returns the shared database instance for the app context.
                return LuminaDatabase.MIGRATION_LOCK.getInstance(this.owner.appContext);
            case 1:
                return this.owner.playbackEngine;
            case 2:
                // restartHandler must yield the kind 0 database; any other value makes this cast
                // throw.
                return ((LuminaDatabase) this.owner.restartHandler.getValue()).commandQueueDao();
            case 3: {
                NetworkHealthLoop owner = this.owner;
                Context appContext = owner.appContext;
                DisplayCommandHandler displayHandler = new DisplayCommandHandler(appContext);
                // session is set after construction, so it is null inside the constructor.
                displayHandler.session = owner.appSettings;
                return displayHandler;
            }
            case 4: {
                NetworkHealthLoop owner = this.owner;
                Context appContext = owner.appContext;
                PlaybackEngine playbackEngine = owner.playbackEngine;
                SystemCommandHandler systemHandler = new SystemCommandHandler(appContext, playbackEngine);
                systemHandler.session = owner.appSettings;
                return systemHandler;
            }
            case 5: {
                NetworkHealthLoop owner = this.owner;
                Context appContext = owner.appContext;
                CredentialsRepository credentials = owner.credentials;
                SettingsHandler settingsHandler = new SettingsHandler(appContext, credentials);
                settingsHandler.session = owner.appSettings;
                return settingsHandler;
            }
            case 6: {
                NetworkHealthLoop owner = this.owner;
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
                NetworkHealthLoop owner = this.owner;
                Context appContext = owner.appContext;
                DeviceSettings appSettings = owner.appSettings;
                // Passes a kind 1 factory so the engine is read from the owner on each use, not
                // fixed now.
                ServiceFactory engineFactory = new ServiceFactory(owner, 1);
                return new MaintenanceHandler(appContext, appSettings, engineFactory);
            }
            // Any kind outside 0 to 9 lands here and gets a SyncPlayHandler with a newly built
            // scope.
            default: {
                NetworkHealthLoop owner = this.owner;
                DeviceSettings appSettings = owner.appSettings;
                r7.d_2 dispatcher = n0_2.b;
                x1_2 job = e0_2.c();
                // getClass() serves only to throw if the dispatcher is null.
                dispatcher.getClass();
                return new SyncPlayHandler(appSettings,
                        e0_2.a(c8.d_2.M(dispatcher, job)),
                        owner.playbackEngine);
            }
        }
    }
}
