package com.obririx.iab;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
