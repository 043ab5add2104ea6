/*
 * A named source whose load suspends and takes the caller's continuation.
 */
package com.jaltevia.signage;

import kotlin.coroutines.Continuation;

public interface NamedDataSource {
    String getName();

    Object load(Continuation continuation);
}
