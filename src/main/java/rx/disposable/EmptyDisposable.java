/*
 * Stateless Disposable that is also an always-empty SimpleQueue: poll yields null, isEmpty is
 * true, clear and dispose do nothing, and either offer throws. INSTANCE reports itself disposed
 * and NEVER does not; that is their only difference.
 */
package rx.disposable;

import io.reactivex.internal.fuseable.SimpleQueue;

import io.reactivex.disposables.Disposable;

public enum EmptyDisposable implements SimpleQueue, Disposable {
    INSTANCE,
    NEVER;

    @Override
    public final void dispose() {
    }

    @Override
    public final boolean isDisposed() {
        return this == INSTANCE;
    }

    @Override
    public final boolean isEmpty() {
        return true;
    }

    @Override
    public final void clear() {
    }

    @Override
    public final Object poll() {
        return null;
    }

    @Override
    public final boolean offer(final Object o) {
        throw new UnsupportedOperationException("Should not be called!");
    }

    @Override
    public final boolean offer(final Object v1, final Object v2) {
        throw new UnsupportedOperationException("Should not be called!");
    }
}
