/*
 * Re-delivers a Single's success value or error to the downstream observer on the given Scheduler.
 * The AtomicReference first holds the upstream Disposable and, once a signal arrives, the
 * scheduled task, so dispose() acts on whichever is current. onSuccess and onError store their
 * argument in a field before scheduling run().
 */
package app.melvemex;

import java.util.concurrent.atomic.AtomicReference;

import rx.disposable.DisposableHelper;

import io.reactivex.Scheduler;
import io.reactivex.SingleObserver;

import io.reactivex.disposables.Disposable;

public final class SingleObserveOnObserver extends AtomicReference implements SingleObserver, Disposable, Runnable {
    public final SingleObserver downstream;
    public Throwable error;
    public final Scheduler scheduler;
    public Object value;

    public SingleObserveOnObserver(SingleObserver singleObserver, Scheduler scheduler) {
        this.downstream = singleObserver;
        this.scheduler = scheduler;
    }

    @Override
    public final void dispose() {
        DisposableHelper.dispose(this);
    }

    @Override
    public final boolean isDisposed() {
        return get() == DisposableHelper.DISPOSED;
    }

    @Override
    public final void onSubscribe(Disposable disposable) {
        if (DisposableHelper.setOnce(this, disposable)) {
            // Downstream gets this object as its Disposable, so disposing it reaches the upstream
            // or the pending task.
            this.downstream.onSubscribe(this);
        }
    }

    @Override
    public final void onError(Throwable throwable) {
        // Written before scheduling so that run() on the scheduler thread reads it.
        this.error = throwable;
        DisposableHelper.replace(this, this.scheduler.scheduleDirect(this));
    }

    @Override
    public final void onSuccess(Object object) {
        this.value = object;
        DisposableHelper.replace(this, this.scheduler.scheduleDirect(this));
    }

    @Override
    public final void run() {
        Throwable throwable = this.error;
        SingleObserver singleObserver = this.downstream;
        // The error is checked first; a null value is passed on as is when no error was stored.
        if (throwable != null) {
            singleObserver.onError(throwable);
        } else {
            singleObserver.onSuccess(this.value);
        }
    }
}
