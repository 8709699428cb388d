/*
 * Keeps an empty launch_in_progress file in the data directory, which create makes, delete removes
 * and exists reports.
 */
package com.rendania.gow2recomp;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** The marker that distinguishes a preparing launch from a finished run. */
final class LaunchMarker {
    private final File marker;

    LaunchMarker(File dataDir) {
        this.marker = new File(dataDir, "launch_in_progress");
    }

    boolean exists() { return marker.exists(); }

    void create() throws IOException {
        Files.createDirectories(marker.getParentFile().toPath());
        boolean created = marker.createNewFile();
        // An existing regular file counts as success, so repeated create calls pass.
        if (!created && !marker.isFile()) {
            throw new IOException("Cannot create launch marker: " + marker);
        }
    }

    void delete() throws IOException {
        Files.deleteIfExists(marker.toPath());
    }
}
