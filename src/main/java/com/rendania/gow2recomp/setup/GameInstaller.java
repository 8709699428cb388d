package com.rendania.gow2recomp.setup;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The copy engine behind the setup screen. It copies a whole game folder (chosen by the user through
 * SAF) into the app's private files dir so it can be used as a plain filesystem.
 *
 * <p>Everything lands in a sibling staging dir and only a completed copy replaces the game dir. A
 * cancelled or failed copy removes the staging dir and leaves the previous game folder untouched.
 */
public final class GameInstaller {

    /** Copy buffer (1 MB). */
    private static final int BUFFER_SIZE = 1 << 20;

    /** Minimum spacing between progress callbacks. */
    private static final long PROGRESS_INTERVAL_NANOS = 100_000_000L;

    private GameInstaller() {}

    /** Mutable copy progress, kept together as one unit while files are copied. */
    private static final class ProgressState {
        long copiedTotal;
        long lastEmit;
    }

    /**
     * Copies the folder chosen by {@code treeUri} into {@code gameDir}, replacing any previous
     * content there. Blocks for the whole copy, so only call it off the UI thread.
     *
     * @param cancelled polled during the copy; when it becomes true the copy aborts, the staging dir
     *     is removed, and an {@link IOException} is thrown
     */
    public static void install(
            ContentResolver resolver,
            Uri treeUri,
            File gameDir,
            File stagingDir,
            ProgressListener listener,
            AtomicBoolean cancelled)
            throws IOException, GameSetupException {
        // Listing, root check and space check all run before anything is written, so these
        // failures leave the disk unchanged.
        List<TreeEntry> entries = DocumentTreeReader.listFiles(resolver, treeUri);
        requireMainExecutableAtRoot(entries);
        long total = totalSize(entries);
        requireFreeSpace(total, stagingDir);
        try {
            prepareStagingDir(stagingDir);
            copyAll(resolver, treeUri, entries, stagingDir, total, listener, cancelled);
            replaceGameFolder(gameDir, stagingDir);
        } catch (IOException | RuntimeException e) {
            deleteQuietly(stagingDir);
            throw e;
        }
    }

    // Relative paths contain '/' for nested entries; the rule only inspects top-level file names.
    private static void requireMainExecutableAtRoot(List<TreeEntry> entries)
            throws GameSetupException {
        List<String> rootNames = new ArrayList<>();
        for (TreeEntry entry : entries) {
            // Only entries without '/' are top-level files, so a nested "sub/default.xex" does not
            // satisfy the rule.
            if (!entry.relativePath().contains("/")) rootNames.add(entry.relativePath());
        }
        if (!GameFolder.containsMainExecutable(rootNames.toArray(new String[0]))) {
            throw new GameSetupException(
                    "default.xex was not found in the chosen folder. Choose the folder that contains"
                            + " default.xex (your own extracted copy of the game).");
        }
    }

    private static long totalSize(List<TreeEntry> entries) {
        long total = 0;
        for (TreeEntry entry : entries) {
            // Entries of unknown size add 0, so the total can understate the real copy.
            total += entry.sizeBytes();
        }
        return total;
    }

    /**
     * Fails fast when the volume holding the staging dir (its parent) cannot hold the listed total.
     * The total is content bytes only, so this errs on the permissive side by a little.
     */
    static void requireFreeSpace(long totalBytes, File stagingDir) throws GameSetupException {
        File volume = stagingDir.getParentFile();
        // A parentless path is measured directly. The volume is created first because
        // getUsableSpace reports 0 for a missing path.
        if (volume == null) volume = stagingDir;
        // Make sure the volume resolves before measuring it.
        if (!volume.exists()) volume.mkdirs();
        long usable = volume.getUsableSpace();
        if (totalBytes > usable) {
            throw new GameSetupException(
                    "Not enough free space: the game needs "
                            + ByteSize.format(totalBytes)
                            + " and only "
                            + ByteSize.format(usable)
                            + " is free.");
        }
    }

    /** Recreates the staging dir empty, removing any leftover from a previous copy. */
    static void prepareStagingDir(File stagingDir) throws IOException {
        if (stagingDir.exists()) deleteRecursively(stagingDir);
        // mkdirs returns false if the dir still exists, for example when deletion left it behind,
        // so that also fails here.
        if (!stagingDir.mkdirs()) throw new IOException("cannot create " + stagingDir);
    }

    private static void copyAll(
            ContentResolver resolver,
            Uri treeUri,
            List<TreeEntry> entries,
            File stagingDir,
            long total,
            ProgressListener listener,
            AtomicBoolean cancelled)
            throws IOException {
        ProgressState progress = new ProgressState();
        for (TreeEntry entry : entries) {
            copyOneFile(resolver, treeUri, entry, stagingDir, total, progress, listener, cancelled);
        }
    }

    private static void copyOneFile(
            ContentResolver resolver,
            Uri treeUri,
            TreeEntry entry,
            File stagingDir,
            long total,
            ProgressState progress,
            ProgressListener listener,
            AtomicBoolean cancelled)
            throws IOException {
        File target = TargetPath.resolve(stagingDir, entry.relativePath());
        ensureParent(target);
        Uri sourceUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, entry.documentId());
        try (InputStream in = resolver.openInputStream(sourceUri);
                FileOutputStream out = new FileOutputStream(target)) {
            if (in == null) throw new IOException("cannot open " + entry.relativePath());
            pumpStream(in, out, entry, total, progress, listener, cancelled);
        }
    }

    /** Makes sure the parent directory of {@code target} exists. */
    static void ensureParent(File target) throws IOException {
        File parent = target.getParentFile();
        // The second exists check lets a directory created concurrently between the checks count
        // as success.
        if (parent != null && !parent.exists() && !parent.mkdirs() && !parent.exists()) {
            throw new IOException("cannot create " + parent);
        }
    }

    private static void pumpStream(
            InputStream in,
            FileOutputStream out,
            TreeEntry entry,
            long total,
            ProgressState progress,
            ProgressListener listener,
            AtomicBoolean cancelled)
            throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long copiedFile = 0;
        while (true) {
            // Cancellation is checked once per buffer, so it takes effect within at most 1 MB of
            // further reading.
            if (cancelled != null && cancelled.get()) throw new IOException("copy cancelled");
            int read = in.read(buffer);
            if (read == -1) break;
            out.write(buffer, 0, read);
            copiedFile += read;
            progress.copiedTotal += read;
            progress.lastEmit =
                    emitProgress(listener, progress.copiedTotal, total, entry.relativePath(), progress.lastEmit, false);
        }
        // The forced emit at end of file makes sure each file's final total is reported despite
        // throttling.
        progress.lastEmit =
                emitProgress(listener, progress.copiedTotal, total, entry.relativePath(), progress.lastEmit, true);
        checkSize(entry, copiedFile);
    }

    private static void checkSize(TreeEntry entry, long copiedFile) throws IOException {
        // A size of 0 means unknown or empty, so no mismatch check is made; otherwise a short or
        // long read fails the copy.
        if (entry.sizeBytes() > 0 && copiedFile != entry.sizeBytes()) {
            throw new IOException("size mismatch for " + entry.relativePath());
        }
    }

    /** Emits a throttled progress update; returns the time it was emitted (or the previous one). */
    static long emitProgress(
            ProgressListener listener,
            long copied,
            long total,
            String currentPath,
            long lastEmit,
            boolean force) {
        if (listener == null) return lastEmit;
        long now = System.nanoTime();
        // With lastEmit starting at 0 and nanoTime having an arbitrary origin, the first unforced
        // call may or may not emit.
        if (force || now - lastEmit >= PROGRESS_INTERVAL_NANOS) {
            listener.onProgress(copied, total, currentPath);
            return now;
        }
        return lastEmit;
    }

    /** Swaps the staging dir in as the new game folder, deleting whatever was there before. */
    static void replaceGameFolder(File gameDir, File stagingDir) throws IOException {
        // The old folder is moved aside and deleted only after the rename, so a failed rename
        // puts it back.
        File old = new File(gameDir.getPath() + ".old");
        deleteRecursively(old);
        if (gameDir.exists() && !gameDir.renameTo(old)) {
            throw new IOException("cannot move " + gameDir + " to " + old);
        }
        if (!stagingDir.renameTo(gameDir)) {
            old.renameTo(gameDir);
            throw new IOException("cannot move " + stagingDir + " to " + gameDir);
        }
        deleteQuietly(old);
    }

    private static void deleteRecursively(File file) throws IOException {
        Path path = file.toPath();
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return;
        // Safe delete that never follows symlinks: a symlinked directory is removed as a link without
        // descending into its target, so a hostile link can't delete files outside the tree. Every
        // removal uses deleteIfExists so a concurrent removal can't make the cleanup throw.
        Files.walkFileTree(
                path,
                new SimpleFileVisitor<Path>() {
                    @Override
                    public FileVisitResult visitFile(Path f, BasicFileAttributes attrs)
                            throws IOException {
                        Files.deleteIfExists(f);
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult postVisitDirectory(Path dir, IOException exc)
                            throws IOException {
                        // Errors from listing a directory are rethrown rather than deleting a
                        // half-visited directory.
                        if (exc != null) throw exc;
                        Files.deleteIfExists(dir);
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)
                            throws IOException {
                        // A symlinked directory is unlinked and its target is never entered.
                        if (Files.isSymbolicLink(dir)) {
                            Files.deleteIfExists(dir);
                            return FileVisitResult.SKIP_SUBTREE;
                        }
                        return FileVisitResult.CONTINUE;
                    }
                });
    }

    static void deleteQuietly(File file) {
        try {
            deleteRecursively(file);
        } catch (IOException | RuntimeException ignored) {
            // Cleanup failure is not worth surfacing over the real copy error.
        }
    }
}
