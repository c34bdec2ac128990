package com.ixnovex.ticketpocket;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
