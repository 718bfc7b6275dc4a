package com.sg.obvavik;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
