/*
 * Holds a context, the CredentialsRepository passed in as settings, and a DeviceSettings session
 * that ServiceFactory assigns after construction.
 */
package app.device;

import android.content.Context;

import com.jaltevia.signage.CredentialsRepository;
import com.jaltevia.signage.DeviceSettings;

public final class SettingsHandler {
    public final Context context;
    public DeviceSettings session;
    public final CredentialsRepository settings;

    public SettingsHandler(Context context, CredentialsRepository credentialsRepository) {
        this.context = context;
        this.settings = credentialsRepository;
    }
}
