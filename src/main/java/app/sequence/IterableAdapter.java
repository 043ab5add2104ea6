package app.sequence;

import kotlin.jvm.functions.Function2;

import java.util.Iterator;
import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import kotlin.text.StringsKt;


public final class IterableAdapter implements Sequence {
    public final int kind;
    public final Object source;

    public IterableAdapter(int kind, Object source) {
        this.kind = kind;
        this.source = source;
    }

    /**
     * A builder lambda is stored as kind 0.
     */
    public IterableAdapter(Function2 builder) {
        this.kind = 0;
        this.source = builder;
    }

    // kind tells what source holds
    @Override
    public final Iterator iterator() {
        // 3 iterates a List and 2 the characters of a CharSequence. 1 returns the same stored
        // iterator on every call, so that source can be walked only once. 0 starts a fresh
        // coroutine each call. Any other kind calls the stored function for each element until it returns null.
        switch (this.kind) {
            case 3: {
                return ((List) this.source).iterator();
            }
            case 2: {
                return StringsKt.iterator((CharSequence) this.source);
            }
            case 1: {
                return (Iterator) this.source;
            }
            case 0: {
                return SequencesKt.iterator((Function2) this.source);
            }
        }
        return SequencesKt.generateSequence((Function0) this.source).iterator();
    }
}
