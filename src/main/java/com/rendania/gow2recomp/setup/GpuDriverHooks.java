package com.rendania.gow2recomp.setup;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Copies the GPU hook libraries out of the APK to a real filesystem directory. */
public final class GpuDriverHooks {

    /** Folder under files/ holding the copied hook libraries. */
    public static final String HOOK_FOLDER = "gpu_driver_hooks";

    private static final String APK_LIBRARY_DIR = "lib/arm64-v8a/";

    /**
     * All three must exist in the APK under lib/arm64-v8a/, or copy fails at the first missing
     * one.
     */
    static final String[] LIBRARIES = {"libhook_impl.so", "libmain_hook.so", "libc++_shared.so"};

    private GpuDriverHooks() {}

    /**
     * Copies the hook libraries from {@code apk}'s native-library folder into
     * {@code filesDir/gpu_driver_hooks}, skipping each file that already matches its entry's size and
     * CRC-32. Returns that directory.
     *
     * @param apk the APK to read the libraries from
     * @param filesDir the private files dir
     * @throws IOException when a library is missing from the APK or cannot be copied
     */
    public static File copy(File apk, File filesDir) throws IOException {
        File hookDir = new File(filesDir, HOOK_FOLDER);
        // createDirectories succeeds when the dir already exists, so repeat calls are fine.
        Files.createDirectories(hookDir.toPath());
        try (ZipFile zip = new ZipFile(apk)) {
            for (String library : LIBRARIES) {
                copyOne(zip, library, hookDir);
            }
        }
        return hookDir;
    }

    private static void copyOne(ZipFile zip, String name, File hookDir) throws IOException {
        ZipEntry entry = zip.getEntry(APK_LIBRARY_DIR + name);
        if (entry == null) throw new IOException(name + " is missing from the APK");
        File target = new File(hookDir, name);
        // A file with the entry's size and CRC-32 is already in place from a previous copy.
        if (target.length() == entry.getSize() && crc32(target) == entry.getCrc()) return;
        // A temp file plus a move keeps a failed copy from leaving a truncated library behind.
        File temporary = new File(hookDir, name + ".tmp");
        try (InputStream in = zip.getInputStream(entry)) {
            Files.copy(in, temporary.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // REPLACE_EXISTING overwrites a stale or mismatched library in one move.
        Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private static long crc32(File file) throws IOException {
        CRC32 crc = new CRC32();
        // The whole library is read into memory to compute its CRC.
        crc.update(Files.readAllBytes(file.toPath()));
        return crc.getValue();
    }
}
