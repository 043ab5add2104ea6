/*
 * A no-argument callback that posts a MusicZoneRunnable onto the owner's music zone handler and
 * returns Unit. Kind 0 posts it with code 1, and any other kind with code 2.
 */
package com.jaltevia.signage;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import app.render.MusicZone;
import render.MusicZoneRunnable;
import app.render.RenderEngine;

public final class DelayedPostAction implements Function0 {
    public final int kind;
    public final RenderEngine owner;

    public DelayedPostAction(RenderEngine owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                // The zone is read from the owner when invoke runs, not at construction, so a zone
                // swapped in later is the one used.
                MusicZone mz = this.owner.musicZone;
                mz.handler.post(new MusicZoneRunnable(mz, 1));
                break;
            default:
                MusicZone mz2 = this.owner.musicZone;
                mz2.handler.post(new MusicZoneRunnable(mz2, 2));
                break;
        }
        return Unit.INSTANCE;
    }
}
