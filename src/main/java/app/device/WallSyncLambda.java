/*
 * Packs three coroutine blocks into one class, chosen by kind, that act on the wall sync player of
 * the active render engine reached through engine.player. invoke makes a fresh copy of the same
 * kind bound to the given continuation and runs its invokeSuspend at once; none of the blocks
 * suspends, so each finishes in that single call. A null active engine makes any kind do nothing.
 */
package app.device;

import android.util.Log;

import androidx.media3.common.Player;

import app.render.RenderEngine;

import k7.c0_2;

// kind 0 starts the prepared wall sync player, 1 stops wall sync, 2 pauses the wall sync player.
public final class WallSyncLambda extends v6.i implements c7.p_2 {
    public final int kind;
    public final SyncPlayHandler engine;

    public WallSyncLambda(SyncPlayHandler owner, t6.d_2 continuation, int kind) {
        super(2, continuation);
        this.kind = kind;
        this.engine = owner;
    }

    @Override
    public final t6.d_2 create(Object obj, t6.d_2 continuation) {
        switch (this.kind) {
            case 0:
                // create must keep the kind it was built with, or invoke would run a different
                // block than the one launched.
                return new WallSyncLambda(this.engine, continuation, 0);
            case 1:
                return new WallSyncLambda(this.engine, continuation, 1);
            default:
                return new WallSyncLambda(this.engine, continuation, 2);
        }
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                return ((WallSyncLambda) create((c0_2) obj, (t6.d_2) obj2)).invokeSuspend(p6.l_2.a);
            case 1:
                return ((WallSyncLambda) create((c0_2) obj, (t6.d_2) obj2)).invokeSuspend(p6.l_2.a);
            default:
                return ((WallSyncLambda) create((c0_2) obj, (t6.d_2) obj2)).invokeSuspend(p6.l_2.a);
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        switch (this.kind) {
            case 0:
                a.a_2.X(obj);
                // The active engine is read when the block runs, not when it is created, so it
                // follows any engine change in between.
                RenderEngine wallEngine = this.engine.player.activeEngine;
                if (wallEngine != null) {
                    Player wallPlayer = wallEngine.wallSyncPlayer;
                    // A missing player is only logged as a warning; nothing is thrown to the
                    // caller.
                    if (wallPlayer == null) {
                        Log.w("LuminaEngine", "startPreparedWallSync: no player prepared");
                    } else {
                        wallPlayer.setPlayWhenReady(true);
                        Log.i("LuminaEngine", "Wall sync player started at " + System.currentTimeMillis());
                    }
                }
                return p6.l_2.a;
            case 1:
                a.a_2.X(obj);
                RenderEngine stopEngine = this.engine.player.activeEngine;
                if (stopEngine != null) {
                    // Stopping is left to the render engine, and unlike the other kinds this one
                    // writes no log here.
                    stopEngine.stopWallSync();
                }
                return p6.l_2.a;
            default:
                a.a_2.X(obj);
                RenderEngine pauseEngine = this.engine.player.activeEngine;
                if (pauseEngine != null) {
                    Player pausePlayer = pauseEngine.wallSyncPlayer;
                    if (pausePlayer != null) {
                        pausePlayer.pause();
                    }
                    Log.i("LuminaEngine", "Wall sync player paused (awaiting re-sync)");
                }
                return p6.l_2.a;
        }
    }
}
