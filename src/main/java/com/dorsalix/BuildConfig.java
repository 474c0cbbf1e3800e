package com.dorsalix;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
