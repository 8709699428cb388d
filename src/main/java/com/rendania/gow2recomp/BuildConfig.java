package com.rendania.gow2recomp;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.example.gow2recomp";
    public static final String VERSION_NAME = "0.4.7";
    public static final int VERSION_CODE = 37;
    public static final String BUILD_TYPE = "debug";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final boolean GAME_LIBRARIES = true;
}
