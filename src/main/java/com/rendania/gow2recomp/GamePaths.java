/*
 * Resolves the app's storage roots once and derives the game and staging folders from them, so
 * every caller agrees on one layout. The data root prefers app-specific external storage and falls
 * back to internal files when no external directory is returned. The cache root always comes from
 * the internal cache directory.
 */
package com.rendania.gow2recomp;

import android.content.Context;

import com.rendania.gow2recomp.setup.GameFolder;

import java.io.File;

/**
 * Every location the app reads or writes, gathered in one place. Everything lives under
 * app-specific storage, external when available and internal otherwise.
 */
final class GamePaths {
    /** Holds the launch marker and the copied game files. */
    private final File dataDir;
    /** Regenerable; Android may reclaim it. */
    private final File cacheDir;

    GamePaths(File dataDir, File cacheDir) {
        this.dataDir = dataDir;
        this.cacheDir = cacheDir;
    }

    static GamePaths of(Context context) {
        File external = context.getExternalFilesDir(null);
        File dataDir = external != null ? external : context.getFilesDir();
        return new GamePaths(dataDir, context.getCacheDir());
    }

    File dataDir() {
        return dataDir;
    }

    File cacheDir() {
        return cacheDir;
    }

    /** The root handed to the game. */
    File gameDir() {
        // Builds a path only; nothing on disk is created here.
        return new File(dataDir, GAME_FOLDER);
    }

    /** Where a copy is staged before it lands in {@link #gameDir()}. */
    File stagingDir() {
        return new File(dataDir, STAGING_FOLDER);
    }

    /**
     * File.list() gives null when the folder is missing or not a directory, and that value goes
     * straight to GameFolder.
     */
    boolean isGameInstalled() {
        return GameFolder.containsMainExecutable(gameDir().list());
    }

    private static final String GAME_FOLDER = "game";
    private static final String STAGING_FOLDER = "game.incoming";
}
