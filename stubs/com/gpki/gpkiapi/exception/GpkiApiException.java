// Stand-in for the GPKI API's exception (see com.gpki.gpkiapi.GpkiApi).
package com.gpki.gpkiapi.exception;

public class GpkiApiException extends Exception {

    public GpkiApiException(String message) {
        super(message);
    }

    public GpkiApiException(Throwable cause) {
        super(cause);
    }
}
