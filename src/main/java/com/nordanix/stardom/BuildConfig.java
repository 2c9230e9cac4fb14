package com.nordanix.stardom;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
