/*
 * Shared constants: the server base address, the client name/value pair, and the texts reported
 * for failed HTTP calls.
 */
package config;

public class AppConstants {

    public static final boolean DEBUG = false;

    /**
     * This field is not final, so tests point it at a local server on a free port before any
     * request is built.
     */
    public static String BASE_URL = "http://127.0.0.1:8080/";

    public static final String HEADER_NAME = "client";
    public static final String HEADER_VALUE = "android";

    /**
     * In RequesterTest, statuses 404, 500, 503 and 504 map to the next four messages, and any
     * other status maps to this one.
     */
    public static final String MSG_DEFAULT = "Something went wrong, please try again.";
    public static final String MSG_NOT_FOUND = "The requested page was not found.";
    public static final String MSG_SERVER_ERROR = "The server had an internal error.";
    public static final String MSG_UNAVAILABLE = "The service is unavailable, please try later.";
    public static final String MSG_TIMEOUT = "The server took too long to answer.";
}
