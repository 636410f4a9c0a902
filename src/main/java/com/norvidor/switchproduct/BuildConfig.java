package com.norvidor.switchproduct;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
