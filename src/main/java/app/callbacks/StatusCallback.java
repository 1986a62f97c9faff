package app.callbacks;

/**
 * Receives a download's progress ("Loading") and its one final status.
 */
public interface StatusCallback {

    /**
     * Progress runs 0 to 100; a cancel reports -1 with the last progress.
     */
    void reportStatus(int code, String msg, int progress);
}
