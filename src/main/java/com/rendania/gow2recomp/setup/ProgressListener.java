/*
 * Single-method callback through which installation reports progress and the current file.
 */
package com.rendania.gow2recomp.setup;

/**
 * Reports installation progress.
 */
public interface ProgressListener {
    void onProgress(long done, long total, String currentFile);
}
