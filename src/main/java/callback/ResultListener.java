/*
 * Callback through which a request hands its status code and message back to the screen or test
 * that started it.
 */
package callback;

public interface ResultListener {
    void onResult(String statusCode, String message);
}
