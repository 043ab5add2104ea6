package app.cancel;

/**
 * Releases whatever a pending operation holds once it is no longer wanted.
 */
public interface CancelAction {
    void dispose();
}
