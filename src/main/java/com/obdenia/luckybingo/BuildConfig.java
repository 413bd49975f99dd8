package com.obdenia.luckybingo;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
