/*
 * A no-argument callback on a DeviceCommandService. Kind 0 posts ServiceActionRunnable action 3 to
 * the service's mainHandler, kind 1 posts action 4 through a new main-looper Handler, and any
 * other kind logs and asks the device transport to resume an active download.
 */
package com.jaltevia.signage;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class TransportConnectedAction implements Function0 {
    public final int kind;
    public final DeviceCommandService service;

    public TransportConnectedAction(DeviceCommandService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                DeviceCommandService service = this.service;
                service.mainHandler.post(new ServiceActionRunnable(service, 3));
                break;
            case 1:
                Handler mainHandler = new Handler(Looper.getMainLooper());
                DeviceCommandService service2 = this.service;
                mainHandler.post(new ServiceActionRunnable(service2, 4));
                break;
            default:
                Log.i("DeviceCommandService", "Transport connected — checking for active download to resume");
                // Unlike kinds 0 and 1, this call is not posted, so it runs synchronously on the
                // invoking thread before Unit is returned.
                this.service.getDeviceTransport().resumeActiveDownload();
                break;
        }
        return Unit.INSTANCE;
    }
}
