package com.rendania.gow2recomp.setup;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Extracts an Xbox 360 disc image chosen by the user into the game folder.
 *
 * <p>The picked URI is opened read-only as a file descriptor and read in
 * place; the image itself is never copied. Safe paths, free space, cancel,
 * progress and the final folder replacement go through {@link GameInstaller};
 * only the image walker differs.
 */
public final class IsoInstaller {

    /** Copy buffer size for the sequential reads of each file: 1 MiB. */
    private static final int BUFFER_SIZE = 1024 * 1024;

    private IsoInstaller() {}

    /**
     * Opens the picked URI read-only, locates the XDVDFS volume and extracts it; the descriptor
     * and channel stay open until extraction finishes, because every entry is read from them.
     */
    public static void install(
            ContentResolver resolver,
            Uri isoUri,
            File gameDir,
            File stagingDir,
            ProgressListener listener,
            AtomicBoolean cancelled) throws IOException, GameSetupException {
        try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(isoUri, "r")) {
            // openFileDescriptor may return null when the provider has nothing to open; that is
            // turned into an IOException rather than left to fail later.
            if (pfd == null) {
                throw new IOException("cannot open the chosen file");
            }
            // One channel gives both position-based reads (which leave the
            // channel position untouched) and the size, through the same
            // descriptor the user granted, with no copy.
            try (FileInputStream in = new FileInputStream(pfd.getFileDescriptor());
                    FileChannel channel = in.getChannel()) {
                // The channel size bounds every offset the image reader accepts, so entries
                // pointing past the end are rejected before any read.
                XdvdfsImage image = XdvdfsImage.open(channelReader(channel), channel.size());
                extract(image, gameDir, stagingDir, listener, cancelled);
            }
        }
    }

    /** Validation, staging and swap into the game folder. */
    static void extract(
            XdvdfsImage image,
            File gameDir,
            File stagingDir,
            ProgressListener listener,
            AtomicBoolean cancelled) throws IOException, GameSetupException {
        // The whole listing is built up front so that validation and the byte total are known
        // before the staging folder is touched.
        List<XdvdfsImage.Entry> entries = image.listFiles();

        // Guard before writing a single byte: a wrong disc must not waste
        // gigabytes of extraction only to fail at the very end.
        List<String> rootNames = new ArrayList<>();
        long totalBytes = 0L;
        for (XdvdfsImage.Entry entry : entries) {
            totalBytes += entry.size;
            // Only entries without a slash sit at the image root, which is where the main
            // executable is looked for.
            if (!entry.relativePath.contains("/")) {
                rootNames.add(entry.relativePath);
            }
        }
        if (!GameFolder.containsMainExecutable(rootNames.toArray(new String[0]))) {
            throw new GameSetupException(
                    "default.xex was not found in the disc image. Choose the .iso of your own Gears of War 2 disc.");
        }
        // totalBytes sums every entry, so the space check covers the full extraction, e.g. two
        // files of 3 GiB and 1 GiB need 4 GiB.
        GameInstaller.requireFreeSpace(totalBytes, stagingDir);

        // Any IOException or RuntimeException, cancel included, removes the partial staging
        // folder; the existing game folder is replaced only after every entry is written.
        try {
            GameInstaller.prepareStagingDir(stagingDir);
            // progress[0] is bytes written so far across all files; progress[1] is the state value
            // returned by emitProgress and fed back on the next call.
            long[] progress = new long[] {0, 0};
            for (XdvdfsImage.Entry entry : entries) {
                extractOne(image.source(), entry, stagingDir, totalBytes, progress, listener, cancelled);
            }
            GameInstaller.replaceGameFolder(gameDir, stagingDir);
        } catch (IOException | RuntimeException e) {
            GameInstaller.deleteQuietly(stagingDir);
            throw e;
        }
    }

    private static void extractOne(
            XdvdfsImage.RandomRead source,
            XdvdfsImage.Entry entry,
            File stagingDir,
            long totalBytes,
            long[] progress,
            ProgressListener listener,
            AtomicBoolean cancelled) throws IOException {
        // Entry names come from the disc, so they go through TargetPath before any file is
        // created.
        File target = TargetPath.resolve(stagingDir, entry.relativePath);
        GameInstaller.ensureParent(target);
        // One buffer is allocated per file, so memory stays near 1 MiB whatever the file size.
        byte[] buffer = new byte[BUFFER_SIZE];
        try (FileOutputStream out = new FileOutputStream(target)) {
            long remaining = entry.size;
            long fileOffset = 0;
            while (remaining > 0) {
                // Cancel is checked before each chunk, so it takes effect within at most 1 MiB of
                // copying.
                if (cancelled != null && cancelled.get()) {
                    throw new IOException("extraction cancelled");
                }
                // The cast is safe because the minimum never exceeds BUFFER_SIZE.
                int want = (int) Math.min(buffer.length, remaining);
                int read = source.read(entry.offset + fileOffset, buffer, 0, want);
                // A zero or negative read means the image ends before the entry does; without this
                // check the loop would never finish.
                if (read <= 0) {
                    throw new IOException("unexpected end of the disc image in " + entry.relativePath);
                }
                out.write(buffer, 0, read);
                remaining -= read;
                fileOffset += read;
                progress[0] += read;
                progress[1] = GameInstaller.emitProgress(
                        listener, progress[0], totalBytes, entry.relativePath, progress[1], false);
            }
        }
        // Sent after the stream closes with the final flag set, so a zero-length file still
        // produces a report.
        progress[1] = GameInstaller.emitProgress(
                listener, progress[0], totalBytes, entry.relativePath, progress[1], true);
    }

    /** Position-based reads over a channel without disturbing its offset. */
    private static XdvdfsImage.RandomRead channelReader(FileChannel channel) {
        // The position-based FileChannel.read leaves the channel position unchanged, so reads
        // never depend on one another.
        return (position, buffer, offset, length) ->
                channel.read(ByteBuffer.wrap(buffer, offset, length), position);
    }
}
