/*
 * Empty final class with no members; nothing in it runs.
 */
package com.jaltevia.signage;

public final class Placeholder {}
