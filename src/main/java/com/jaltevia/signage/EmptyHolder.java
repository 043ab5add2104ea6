/*
 * An empty final class with no fields, methods or behaviour.
 */
package com.jaltevia.signage;

public final class EmptyHolder {}
