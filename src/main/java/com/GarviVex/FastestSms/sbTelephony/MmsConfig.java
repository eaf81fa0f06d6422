package com.GarviVex.FastestSms.sbTelephony;

/**
 * Carrier limits for MMS.
 */
public class MmsConfig {

    /** Largest message (all parts) the carrier takes, in bytes. */
    private static final int MAX_MESSAGE_SIZE = 300 * 1024;

    public static int getMaxMessageSize() {
        return MAX_MESSAGE_SIZE;
    }
}
