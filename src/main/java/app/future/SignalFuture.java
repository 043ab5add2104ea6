/*
 * Bridges callback completion into a CompletableFuture: success, plain completion and errors
 * complete it unless it was cancelled, and cancel disposes any registered cancel action.
 */
package app.future;

import java.util.concurrent.CompletableFuture;

import app.callback.ResultCallback;

public final class SignalFuture extends CompletableFuture
        implements app.callback.CompletionCallback, ResultCallback {

    public volatile boolean cancelled;
    public volatile app.cancel.CancelAction cancelAction;

    @Override
    public final void setCancellable(app.cancel.CancelAction action) {
        this.cancelAction = action;
        // The future may already have been cancelled before the action arrived.
        if (this.cancelled) {
            action.dispose();
        }
    }

    @Override
    public final boolean cancel(boolean mayInterruptIfRunning) {
        // The flag is set before the action is read, so a concurrent setCancellable either is seen
        // here or sees the flag and disposes the action itself.
        this.cancelled = true;
        app.cancel.CancelAction action = this.cancelAction;
        if (action != null) {
            action.dispose();
        }
        return super.cancel(mayInterruptIfRunning);
    }

    @Override
    public final void onError(Throwable error) {
        if (!this.cancelled) {
            this.completeExceptionally(error);
        }
    }

    @Override
    public void onSuccess(Object obj) {
        if (!this.cancelled) {
            this.complete(obj);
        }
    }

    @Override
    public void onComplete() {
        if (!this.cancelled) {
            // Plain completion carries no value, so the future completes with null.
            this.complete(null);
        }
    }
}
