package com.GarviVex.FastestSms.sbTelephony;

/**
 * Unchecked, so callers need not declare or catch it.
 */
public class ATParseEx extends RuntimeException {
    /**
     * Construct an <code>ATParseEx</code> with a detail message.
     * @param detailMessage the detail message
     */
    public ATParseEx(String detailMessage) {
        super(detailMessage);
    }
    
    /**
     * Construct an <code>ATParseEx</code> with out any detail message.
     */
    public ATParseEx() {
    }
}
