package media;

/**
 * The base class that app.sequence.SequenceBase extends; no subclass calls a member of it, so it
 * has none.
 */
public abstract class AudioSessionHolder {}
