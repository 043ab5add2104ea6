package app.callback;

import app.cancel.CancelAction;

/**
 * Told how to cancel an operation, then of its result or its error.
 */
public interface ResultCallback {
    void setCancellable(CancelAction action);

    void onSuccess(Object result);

    void onError(Throwable error);
}
