package media;

/**
 * The base class that app.sequence.SequenceBase extends; its own class is not among the first
 * commit's files and no subclass calls a member of it, so it has none.
 */
public abstract class AudioSessionHolder {}
