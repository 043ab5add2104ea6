package app.callback;

import app.cancel.CancelAction;

/**
 * Told how to cancel an operation, then of its completion or its error.
 */
public interface CompletionCallback {
    void setCancellable(CancelAction action);

    void onComplete();

    void onError(Throwable error);
}
