package com.GarviVex.FastestSms.sbTelephony;

/**
 * Abstract class that defines how many times to retry and how to delay before
 * the next retry if a error occurs sending or receiving messages.
 */
public abstract class AbstractRetryScheme {
    /**
     * OUTGOING is the send message state.
     */
    public static final int OUTGOING = 1;
    
    
    /**
     * INCOMING is the retrieve message state.
     */
    public static final int INCOMING = 2;
    
    /**
     * mRetriedTimes is; How many times we have retried. 
     */
    protected int mRetriedTimes;

    /**
     * Constructs a new AbstractRetryScheme object.
     * 
     * @param retriedTimes how many times we have already retried
     */
    public AbstractRetryScheme(int retriedTimes) {
        // Stored as given with no range check. Zero means no retry has happened yet.
        mRetriedTimes = retriedTimes;
    }

    /**
     * Returns the maximum number of retries to attempt on a given send state 
     * for this retry scheme.
     *  
     * 
     * @return maximum number to try for this retry scheme 
     */
    public abstract int getRetryLimit();
    

    /**
     * Returns how long to wait/delay the next attempt.
     *  
     * @return long 
     */
    public abstract long getWaitingInterval();
}
