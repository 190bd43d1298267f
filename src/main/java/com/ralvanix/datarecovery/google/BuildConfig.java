package com.ralvanix.datarecovery.google;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
