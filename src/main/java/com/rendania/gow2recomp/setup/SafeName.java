package com.rendania.gow2recomp.setup;

/** Lexical check of one name taken from a folder listing, a disc image or a driver package. */
public final class SafeName {

    private SafeName() {}

    /**
     * {@code true} for one plain path segment; {@code false} for null, empty, "." and "..", and
     * for a name holding a separator ('/' or '\') or a NUL character.
     */
    public static boolean isSafe(String name) {
        return name != null
                && !name.isEmpty()
                && !name.equals(".")
                && !name.equals("..")
                && name.indexOf('/') < 0
                && name.indexOf('\\') < 0
                && name.indexOf('\0') < 0;
    }
}
