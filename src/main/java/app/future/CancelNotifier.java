/*
 * Wraps a completion callback as a cancel action whose dispose does nothing.
 */
package app.future;

public final class CancelNotifier implements app.cancel.CancelAction {

    public final app.callback.CompletionCallback target;

    public CancelNotifier(app.callback.CompletionCallback target) {
        this.target = target;
    }

    @Override
    public final void dispose() {
        // Nothing to release.
    }
}
