package com.rendania.gow2recomp.setup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/** Installs a user-supplied custom GPU driver package (AdrenoTools layout). */
public final class GpuDriverInstaller {

    /** Folder under files/ holding the active driver. */
    public static final String DRIVER_FOLDER = "gpu_driver";

    private static final String STAGING_FOLDER = "gpu_driver.incoming";
    private static final String META = "meta.json";
    /** Safety limits against zip bombs. */
    private static final int MAX_ENTRIES = 64;

    /**
     * The 256 MB cap applies to the running total across all entries, not to each entry.
     */
    private static final long MAX_BYTES = 256L * 1024 * 1024;

    private static final int BUFFER_SIZE = 64 * 1024;

    private GpuDriverInstaller() {}

    /**
     * Installs a driver package: a zip with the AdrenoTools {@code meta.json} and a library .so at its
     * top level (libraryName resolves next to meta.json). Replaces any previously installed driver.
     * Blocks on file IO, so only call it off the UI thread.
     *
     * @throws GameSetupException when the zip is not a usable driver package
     */
    public static Driver install(InputStream zip, File filesDir) throws IOException, GameSetupException {
        File staging = new File(filesDir, STAGING_FOLDER);
        try {
            GameInstaller.prepareStagingDir(staging);
            extract(zip, staging);
            // Validating the staged copy means a bad package never replaces a working driver.
            read(staging); // validate before swapping
            GameInstaller.replaceGameFolder(new File(filesDir, DRIVER_FOLDER), staging);
        } catch (IOException | GameSetupException | RuntimeException e) {
            GameInstaller.deleteQuietly(staging);
            throw e;
        }
        // The result is re-read from the final folder so Driver.dir points at the installed
        // location, not the staging one.
        return read(new File(filesDir, DRIVER_FOLDER));
    }

    /** The installed driver, or {@code null} when none is installed (or the folder is unreadable). */
    public static Driver installed(File filesDir) {
        try {
            return read(new File(filesDir, DRIVER_FOLDER));
        } catch (IOException | GameSetupException e) {
            return null;
        }
    }

    /** Removes the installed driver. */
    public static void remove(File filesDir) {
        GameInstaller.deleteQuietly(new File(filesDir, DRIVER_FOLDER));
    }

    private static void extract(InputStream zip, File target) throws IOException, GameSetupException {
        long total = 0;
        int entries = 0;
        byte[] buffer = new byte[BUFFER_SIZE];
        try (ZipInputStream in = new ZipInputStream(zip)) {
            ZipEntry entry = in.getNextEntry();
            while (entry != null) {
                if (!entry.isDirectory()) {
                    entries++;
                    // A name failing SafeName rejects the whole package. File names are used
                    // directly under staging, so nested paths need their parent to already exist.
                    if (entries > MAX_ENTRIES || !SafeName.isSafe(entry.getName())) throw notADriver();
                    // The running total is passed in and returned, so the byte cap spans every
                    // entry.
                    total = copyEntry(in, new File(target, entry.getName()), total, buffer);
                }
                entry = in.getNextEntry();
            }
        }
    }

    private static long copyEntry(InputStream in, File file, long total, byte[] buffer)
            throws IOException, GameSetupException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            int read = in.read(buffer);
            while (read > 0) {
                total += read;
                // The check runs before writing, so at most one buffer beyond the cap is read and
                // nothing beyond it is written.
                if (total > MAX_BYTES) throw notADriver();
                out.write(buffer, 0, read);
                read = in.read(buffer);
            }
        }
        return total;
    }

    /** Validates the AdrenoTools package shape: meta.json plus an existing library .so at top level. */
    private static Driver read(File dir) throws IOException, GameSetupException {
        File meta = new File(dir, META);
        if (!meta.isFile()) throw notADriver();
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(meta.toPath()), StandardCharsets.UTF_8));
            String library = json.getString("libraryName");
            // libraryName must be a plain safe name ending in ".so" that exists next to meta.json.
            if (!SafeName.isSafe(library) || !library.endsWith(".so") || !new File(dir, library).isFile()) {
                throw notADriver();
            }
            // With a name but no driverVersion, the trailing space is trimmed; with no name, the
            // library file name is used as the label.
            String label = (json.optString("name", library) + " " + json.optString("driverVersion", "")).trim();
            return new Driver(dir, library, label);
        } catch (JSONException e) {
            throw notADriver();
        }
    }

    private static GameSetupException notADriver() {
        return new GameSetupException(
                "This is not a GPU driver package: choose a .zip with meta.json and the driver library"
                        + " at its top level (for example a Turnip build for AdrenoTools).");
    }

    /** An installed driver. */
    public static final class Driver {
        /** The installed directory. */
        public final File dir;
        /** Library file name inside {@code dir}, from meta.json ("libraryName"). */
        public final String libraryName;
        /** Human label built from meta.json's name and driver version. */
        public final String label;

        Driver(File dir, String libraryName, String label) {
            this.dir = dir;
            this.libraryName = libraryName;
            this.label = label;
        }
    }
}
