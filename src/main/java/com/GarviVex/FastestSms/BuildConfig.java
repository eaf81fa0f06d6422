package com.GarviVex.FastestSms;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
