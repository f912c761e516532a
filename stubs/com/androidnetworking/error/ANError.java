// Replacement for the Fast Android Networking library's error (not served here): wraps the cause of
// a failed request.
package com.androidnetworking.error;

public class ANError extends Exception {
    /**
     * Holds only the cause, without the library's error code, body or detail.
     */
    public ANError(Throwable cause) {
        super(cause);
    }
}
