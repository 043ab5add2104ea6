package com.jaltevia.signage;

import android.util.Log;

public final class EmergencyManager {
    public static final EmergencyManager INSTANCE = new EmergencyManager();
    public static volatile EmergencyOverride activeEmergency = null;
    public static MainActivityDispatch listener;

    public static void activate(EmergencyOverride override) {
        EmergencyOverride current = activeEmergency;
        // An override with the same id as the active one is ignored, even if its priority or title
        // has changed.
        if (current != null && current.id == override.id) return;
        activeEmergency = override;
        Log.w("EmergencyManager",
                "Emergency ACTIVATED: id=" + override.id
                + " priority=" + override.priority
                + " title='" + override.title + "'");
        MainActivityDispatch dispatch = listener;
        // With no listener the override is still stored, but no one is told.
        if (dispatch != null) dispatch.invoke(override);
    }

    /** A manifest's emergency: activated unless it is the one already shown. */
    public static void sync(EmergencyOverride config) {
        activate(config);
    }

    /** Ends the active emergency; the listener is told with null. */
    public static void clear() {
        new DispatchRunnable(0).run();
    }
}
