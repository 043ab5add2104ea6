/*
 * Empty final class with no fields, methods or behavior.
 */
package com.jaltevia.signage;

public final class StubHolder {}
