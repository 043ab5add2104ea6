package l3;

/**
 * The object that websocket.SharedHolder builds once and shares; nothing reads more of it than
 * the argument it was built with.
 */
public final class e_2 {
    public final int kind;

    public e_2(int kind) {
        this.kind = kind;
    }
}
