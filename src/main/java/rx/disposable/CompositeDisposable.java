/*
 * Holds a group of Disposables and disposes them together, in one of two storage modes chosen by
 * kind: 0 keeps a LinkedList in insertion order with duplicates, and any other value an
 * OpenHashSet. Once dispose has run the container stays disposed: add then disposes its argument
 * at once and returns false, and remove and delete return false. Every change to resources happens
 * under the instance lock, with the volatile flag read first to skip locking. dispose tries every
 * member and rethrows the collected failures afterwards.
 */
package rx.disposable;

import io.reactivex.internal.util.OpenHashSet;

import io.reactivex.exceptions.CompositeException;

import io.reactivex.exceptions.Exceptions;

import io.reactivex.internal.util.ExceptionHelper;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public final class CompositeDisposable implements Disposable {
    /**
     * volatile so the unlocked checks in dispose, add and remove see a disposal made under the
     * lock.
     */
    public volatile boolean disposed;
    /**
     * Null until the first add; a LinkedList when kind is 0, an OpenHashSet otherwise, and null
     * again after dispose.
     */
    public Object resources;
    public final int kind;

    public CompositeDisposable(int kind) {
        this.kind = kind;
    }

    @Override
    public final void dispose() {
        switch (this.kind) {

            case 0:
                // The outer check is only a shortcut; the inner one decides, so only one thread
                // takes the members.
                if (!this.disposed) {
                    List list;
                    List exceptions = null;
                    synchronized (this) {
                        if (!this.disposed) {
                            this.disposed = true;
                            // The list is detached under the lock and its members are disposed
                            // after the lock is released, so their dispose code never runs while
                            // this monitor is held.
                            list = (LinkedList) resources;
                            this.resources = null;
                        }else
                            return;
                    }

                    // No member was ever added.
                    if (list == null) return;

                    for (Object o : list) {
                        try {
                            ((Disposable) o).dispose();
                        } catch (Throwable throwable) {
                            // Fatal errors are rethrown at once and skip the remaining members;
                            // any other failure is collected so the rest still get disposed.
                            Exceptions.throwIfFatal(throwable);

                            if (exceptions == null) {
                                exceptions = new ArrayList();
                            }
                            exceptions.add(throwable);
                        }
                    }

                    if (exceptions != null) {
                        if (exceptions.size() == 1) {
                            // One failure: an Error or RuntimeException is rethrown as it is,
                            // while a checked exception is wrapped in a RuntimeException.
                            throw ExceptionHelper.wrapOrThrow((Throwable) exceptions.get(0));
                        }

                        // Two or more failures travel together in one CompositeException.
                        throw new CompositeException(exceptions);
                    }
                }
                break;

            default:
                if (!this.disposed) {
                    OpenHashSet set;
                    List exceptions = null;
                    synchronized (this) {
                        if (!this.disposed) {
                            this.disposed = true;
                            set = (OpenHashSet) resources;
                            this.resources = null;
                        }else
                            return;
                    }

                    if (set == null) return;

                    // keys() is the raw table including empty slots; the instanceof test skips the
                    // nulls.
                    for (Object o : set.keys()) {
                        if (o instanceof Disposable) {
                            try {
                                ((Disposable) o).dispose();
                            } catch (Throwable throwable) {
                                Exceptions.throwIfFatal(throwable);

                                if (exceptions == null) {
                                    exceptions = new ArrayList();
                                }
                                exceptions.add(throwable);
                            }
                        }
                    }

                    if (exceptions != null) {
                        if (exceptions.size() == 1) {
                            throw ExceptionHelper.wrapOrThrow((Throwable) exceptions.get(0));
                        }

                        throw new CompositeException(exceptions);
                    }
                }
                break;
        }
    }

    @Override
    public final boolean isDisposed() {
        return disposed;
    }

    /**
     * Returns true once stored; on a disposed container the argument is disposed right away and
     * false is returned, so it is never left running untracked.
     */
    public final boolean add(final Disposable disposable) {
        switch (this.kind) {

            case 0:
                if (!this.disposed) {
                    synchronized (this) {
                        if (!this.disposed) {
                            LinkedList list = (LinkedList) resources;
                            if (list == null) {
                                list = new LinkedList();
                                this.resources = list;
                            }
                            // The same disposable can be added twice here, and each copy needs its
                            // own remove.
                            list.add(disposable);
                            return true;
                        }
                    }
                }
                // Reached only when disposed, including when disposal happened between the outer
                // check and the lock.
                disposable.dispose();
                break;
            default:
                if (!this.disposed) {
                    synchronized (this) {
                        if (!this.disposed) {
                            OpenHashSet set = (OpenHashSet) resources;
                            if (set == null) {
                                // capacity 16, load factor 0.75
                                set = new OpenHashSet();
                                this.resources = set;
                            }
                            // Returns true even when the set already held this disposable.
                            set.add(disposable);
                            return true;
                        }
                    }
                }
                disposable.dispose();
                break;
        }
        return false;
    }

    /**
     * Removes without disposing and returns true only when the disposable was found; a disposed
     * container always yields false.
     */
    public final boolean remove(final Disposable disposable) {
        switch (this.kind) {

            case 0:
                if (!this.disposed) {
                    synchronized (this) {
                        if (!this.disposed) {
                            LinkedList list = (LinkedList) resources;
                            // Removes only the first element equal to the argument.
                            if (list != null && list.remove(disposable))
                                return true;
                        }
                    }
                }
                break;
            default:
                if (!this.disposed) {
                    synchronized (this) {
                        if (!this.disposed) {
                            OpenHashSet set = (OpenHashSet) resources;
                            if (set == null)
                                break;

                            Object[] array = set.keys();
                            // Indices are masked because the table length is a power of two; 16
                            // slots give m = 15, so a mixed hash of 42 starts at slot 42 & 15 =
                            // 10, then tries 11, 12 and so on, wrapping from 15 to 0.
                            int m = array.length - 1;
                            // golden-ratio hash, then linear probing
                            int h = disposable.hashCode() * -1640531527;
                            // XOR with the high half folds upper bits into the low bits that the
                            // mask keeps.
                            int pos = (h ^ h >>> 16) & m;
                            Object curr = array[pos];
                            if (curr != null) {
                                if (curr.equals(disposable)) {
                                    set.remove(disposable);
                                    return true;
                                }
                                do {
                                    curr = array[(pos = (pos + 1) & m)];
                                    // An empty slot ends the probe: the disposable is not in the
                                    // set.
                                    if (curr == null)
                                        break;
                                    if (curr.equals(disposable)) {
                                        set.remove(disposable);
                                        return true;
                                    }
                                } while (true);
                            }
                        }
                    }
                }
                break;
        }
        return false;
    }

    /**
     * Disposes the argument only if remove actually took it out, so one that is not held, or a
     * call after disposal, leaves it untouched and returns false.
     */
    public final boolean delete(Disposable disposable) {
        switch (this.kind) {

            case 0:
                if (remove(disposable)) {
                    disposable.dispose();
                    return true;
                }
                break;
            default:
                if (remove(disposable)) {
                    disposable.dispose();
                    return true;
                }
                break;
        }
        return false;
    }
}
