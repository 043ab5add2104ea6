/*
 * Broadcasts an integer progress value to every Function1 listener, in registration order, from a
 * static LinkedHashSet.
 */
package com.jaltevia.signage;

import java.util.Iterator;
import java.util.LinkedHashSet;

import kotlin.jvm.functions.Function1;

public final class ProgressNotifier {

    public static final LinkedHashSet listeners = new LinkedHashSet<>();
    public static final ProgressNotifier INSTANCE = new ProgressNotifier();

    public static void notifyProgress(int progress) {
        // Caps the value at 100 only: 150 becomes 100, while -5 is passed on unchanged.
        int value = kotlin.ranges.RangesKt.coerceAtMost(progress, 100);
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            ((Function1) iterator.next()).invoke(value);
        }
    }

    /** {@link #notifyProgress} under the name the brightness command calls. */
    public static void notifyListeners(int progress) {
        notifyProgress(progress);
    }
}
