package com.mineto.ace.asv;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
