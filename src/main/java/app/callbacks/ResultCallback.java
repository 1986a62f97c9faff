package app.callbacks;

/**
 * Receives the one outcome of a request: 0 and the response body on success, else an error code and message.
 */
public interface ResultCallback {

    /**
     * A code may be the HTTP status itself, as 404 for a missing path.
     */
    void reportResult(int code, String msg);
}
