/*
 * Reads PlaybackEngine.activeEngine when run, not when built, and passes it the window's zones
 * with the whole manifest's asset list. With no active engine it does nothing.
 */
package com.jaltevia.signage;

import app.manifest.DeviceManifest;
import app.manifest.ManifestWindow;
import app.render.RenderEngine;

import java.util.List;

/** Hands a manifest window's zones to the active render engine; kind 1 forces a template reload first. */
public final class ListenerNotifier implements Runnable {
    public final int kind;
    public final PlaybackEngine owner;
    public final ManifestWindow payload;
    public final DeviceManifest source;

    public ListenerNotifier(PlaybackEngine owner, ManifestWindow payload, DeviceManifest source, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
        this.source = source;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                RenderEngine e = owner.activeEngine;
                if (e != null) {
                    e.playZoneLayout(payload.zones, (List) source.assets);
                    break;
                }
                break;
            default:
                // Every kind other than 0 takes this path. The engine is read again after the
                // reload, so the play call goes to whichever engine is active at that point.
                RenderEngine e2 = owner.activeEngine;
                if (e2 != null) {
                    e2.forceTemplateReload();
                }
                RenderEngine e3 = owner.activeEngine;
                if (e3 != null) {
                    e3.playZoneLayout(payload.zones, (List) source.assets);
                    break;
                }
        }
    }
}
