/*
 * Runs one task posted by DeviceCommandService, chosen by the action code. The tasks are polling
 * commands, sending a heartbeat, marking the playback engine offline, telling the engine the
 * network is back, and ending an emergency while stopping the siren. The service passed in
 * supplies the playback engine and is handed to the static poll and heartbeat methods.
 */
package com.jaltevia.signage;

import android.util.Log;

import audio.SirenPlayer;
import status.EngineStatus;

public final class ServiceActionRunnable implements Runnable {
    // Selects which of the service's posted tasks this instance runs
    public final int action;
    public final DeviceCommandService service;

    public ServiceActionRunnable(DeviceCommandService service, int action) {
        this.action = action;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                DeviceCommandService.pollCommands(service);
                return;
            case 1:
                DeviceCommandService.sendHeartbeat(service);
                return;
            case 2:
                {
                    PlaybackEngine playbackEngineV2 = service.getPlaybackEngineV2();
                    Log.w("PlaybackEngineV2", "Network lost \u2014 playback continues from local cache");
                    EngineStatus status = playbackEngineV2.status;
                    // Only the status field is set; nothing here stops playback.
                    status.networkState = "offline";
                    return;
                }
            case 3:
                service.getPlaybackEngineV2().onNetworkAvailable();
                return;
            default:
                {
                    // Ends the active emergency and silences the siren
                    service.getEmergencyManagerObj();
                    if (EmergencyManager.activeEmergency != null) {
                        EmergencyOverride previous = EmergencyManager.activeEmergency;
                        EmergencyManager.activeEmergency = null;
                        Log.i("EmergencyManager",
                                "Emergency DEACTIVATED (was id="
                                + String.valueOf(previous != null ? Integer.valueOf(previous.id) : null) + ")");
                        MainActivityDispatch callback = EmergencyManager.listener;
                        if (callback != null) {
                            callback.invoke(null);
                        }
                    }
                    // The flag is cleared before the interrupt, and the thread reference is
                    // dropped afterwards. With no siren playing, nothing is changed.
                    if (SirenPlayer.playing) {
                        SirenPlayer.playing = false;
                        Thread thread = SirenPlayer.thread;
                        if (thread != null) {
                            thread.interrupt();
                        }
                        SirenPlayer.thread = null;
                        Log.i("SirenPlayer", "Siren stopped");
                    }
                    return;
                }
        }
    }
}
