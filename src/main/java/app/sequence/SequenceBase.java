/*
 * Abstract type that adds nothing to AudioSessionHolder; subclasses get only the inherited
 * members.
 */
package app.sequence;

import media.AudioSessionHolder;

public abstract class SequenceBase extends AudioSessionHolder {}
