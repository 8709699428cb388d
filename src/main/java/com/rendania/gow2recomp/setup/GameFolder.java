package com.rendania.gow2recomp.setup;

/** Pure checks for the game's content folder. */
public final class GameFolder {

    /** The one file the chosen folder must contain at its top level. */
    public static final String MAIN_EXECUTABLE = "default.xex";

    private GameFolder() {}

    /** {@code true} when {@code names} (the folder's top-level entries) contain {@code default.xex},
     * case-insensitively. */
    public static boolean containsMainExecutable(String[] names) {
        // A null array counts as "not found" rather than an error.
        if (names == null) return false;
        for (String name : names) {
            if (matchesMainExecutable(name)) return true;
        }
        return false;
    }

    private static boolean matchesMainExecutable(String name) {
        // Null entries are skipped; matching ignores case, so "DEFAULT.XEX" also passes.
        return name != null && MAIN_EXECUTABLE.equalsIgnoreCase(name);
    }
}
