/*
 * Holds one instance, created with 1 when the class loads, reachable as SHARED.
 */
package websocket;

import l3.e_2;

public abstract class SharedHolder {
    public static final e_2 SHARED = new e_2(1);
}
