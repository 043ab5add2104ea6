/*
 * Keeps a Disposable in an AtomicReference and uses DISPOSED as a terminal marker: once the slot
 * holds it, these methods never change it again, and anything offered later is disposed at once.
 * DISPOSED does nothing when disposed and always reports itself disposed.
 */
package rx.disposable;

import io.reactivex.exceptions.ProtocolViolationException;

import io.reactivex.plugins.RxJavaPlugins;

import io.reactivex.internal.functions.ObjectHelper;

import io.reactivex.disposables.Disposable;

import java.util.concurrent.atomic.AtomicReference;

public enum DisposableHelper implements Disposable {
    DISPOSED;

    @Override
    public final void dispose() {
    }

    @Override
    public final boolean isDisposed() {
        return true;
    }

    public static void dispose(final AtomicReference atomicReference) {
        // A plain read first avoids a write when already disposed; getAndSet then hands the
        // previous value to exactly one caller, which disposes it.
        Disposable oldDisposable = (Disposable) atomicReference.get();
        DisposableHelper old = DISPOSED;

        if (oldDisposable != old) {
            oldDisposable = (Disposable) atomicReference.getAndSet(old);
            if (oldDisposable != old && oldDisposable != null) {
                oldDisposable.dispose();
            }
        }
    }

    public static boolean setOnce(final AtomicReference atomicReference, final Disposable newDisposable) {
        ObjectHelper.requireNonNull(newDisposable, "d is null");

        // Succeeds only on an empty slot; on failure the new value is disposed, and an error goes
        // to RxJavaPlugins only if the slot held something other than DISPOSED.
        if (!atomicReference.compareAndSet(null, newDisposable)) {
            newDisposable.dispose();
            if (atomicReference.get() != DISPOSED) {
                RxJavaPlugins.onError(new ProtocolViolationException("Disposable already set!"));
            }
            return false;
        }

        return true;
    }

    public static boolean replace(final AtomicReference atomicReference, final Disposable newDisposable) {
        // Retries until the compare-and-set wins; the old value is not disposed, and a null
        // argument clears the slot.
        while (true) {
            final Disposable oldDisposable = (Disposable) atomicReference.get();
            if (oldDisposable == DISPOSED) {
                if (newDisposable != null) {
                    newDisposable.dispose();
                }
                return false;
            }

            if (atomicReference.compareAndSet(oldDisposable, newDisposable)) {
                return true;
            }
        }
    }
}
