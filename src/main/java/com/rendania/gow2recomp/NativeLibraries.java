package com.rendania.gow2recomp;

/**
 * The native-library load order: the shell alone, or the full game stack when the game libraries
 * are packaged.
 */
final class NativeLibraries {
    private static final String[] SHELL = {"SDL3", "gow2shell"};
    private static final String[] GAME = {"SDL3", "rexruntime", "rexgpu-xenos", "gow2"};

    private NativeLibraries() {
    }

    static String[] loadOrder(boolean gameLibrariesPackaged) {
        // Returns a copy, so a caller that reorders or edits the array cannot change the shared
        // order used by later calls.
        return (gameLibrariesPackaged ? GAME : SHELL).clone();
    }
}
