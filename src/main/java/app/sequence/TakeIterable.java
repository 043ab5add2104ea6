/*
 * Sequence that yields at most count elements of source. A negative count throws
 * IllegalArgumentException in the constructor, and zero yields nothing.
 */
package app.sequence;

import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

import java.util.Iterator;

public final class TakeIterable implements Sequence {
    public final Sequence source;
    public final int count;

    public TakeIterable(Sequence sequence, int n) {
        this.source = sequence;
        this.count = n;
        if (n >= 0) {
            return;
        }
        String message = "count must be non-negative, but was " + n + ".";
        throw new IllegalArgumentException(message.toString());
    }

    @Override
    public final Iterator iterator() {
        // Each call builds a new take over source, so a sequence that can be iterated only once
        // still can be walked only once.
        return SequencesKt.take(this.source, this.count).iterator();
    }
}
