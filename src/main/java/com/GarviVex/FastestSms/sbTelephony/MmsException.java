package com.GarviVex.FastestSms.sbTelephony;

/**
 * Thrown when an MMS cannot be stored, moved or loaded.
 */
public class MmsException extends Exception {

    private static final long serialVersionUID = 1L;

    public MmsException() {
        super();
    }

    public MmsException(String message) {
        super(message);
    }

    public MmsException(Throwable cause) {
        super(cause);
    }

    public MmsException(String message, Throwable cause) {
        super(message, cause);
    }
}
