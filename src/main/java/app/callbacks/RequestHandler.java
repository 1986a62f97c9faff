package app.callbacks;

import java.util.HashMap;

/**
 * Sends HTTP requests and reports their outcome to a caller's callback.
 */
public interface RequestHandler {

    /** POSTs requestBody to requestUrl and reports one result to resultCallback. */
    void handleResult(ResultCallback resultCallback, String requestUrl, HashMap<String, String> requestHeader, String requestBody);

    /** Downloads downUrl to targetPath as task taskId, reporting progress and one final status to callback. */
    void handleFailure(StatusCallback callback, String taskId, String downUrl, String targetPath);
}
