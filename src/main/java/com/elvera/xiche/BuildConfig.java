package com.elvera.xiche;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
