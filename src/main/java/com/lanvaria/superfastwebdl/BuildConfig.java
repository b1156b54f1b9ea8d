package com.lanvaria.superfastwebdl;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
