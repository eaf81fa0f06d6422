package com.GarviVex.FastestSms.sbTelephony;

import android.content.Context;

import java.util.ArrayList;

/**
 * Limits the MMS sent to RATE_LIMIT within an hour: TransactionService counts each send it posts
 * and refuses one past the limit.
 */
public class RateController {

    private static final int RATE_LIMIT = 100;
    private static final long ONE_HOUR = 60 * 60 * 1000L;

    private static RateController sInstance;

    private final ArrayList<Long> mSendTimes = new ArrayList<Long>();

    public static synchronized void init(Context context) {
        if (sInstance == null)
            sInstance = new RateController();
    }

    public static synchronized RateController getInstance() {
        return sInstance;
    }

    public synchronized boolean isLimitSurpassed() {
        long hourAgo = System.currentTimeMillis() - ONE_HOUR;
        while (!mSendTimes.isEmpty() && mSendTimes.get(0) < hourAgo)
            mSendTimes.remove(0);
        return mSendTimes.size() >= RATE_LIMIT;
    }

    public synchronized void update() {
        mSendTimes.add(System.currentTimeMillis());
    }
}
