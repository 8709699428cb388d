package com.rendania.gow2recomp.setup;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Reader for the XDVDFS (Xbox 360) file system inside a disc image.
 *
 * <p>It never assumes a scratch copy: every read is an absolute byte range
 * fetched through {@link RandomRead}. Directory walking keeps a visited-set
 * and depth/size caps so a corrupt or hostile disc can neither hang the app
 * nor pull an unbounded amount of memory.
 *
 * <p>Offset arithmetic is long-checked: sector↔byte conversion never truncates
 * and reads past the end of the image are rejected.
 */
public final class XdvdfsImage {

    /** Standard DVD-ROM logical sector. */
    public static final int SECTOR = 2048;

    /**
     * Signature that must begin the volume descriptor for a partition base to be accepted.
     */
    private static final byte[] MAGIC = "MICROSOFT*XBOX*MEDIA".getBytes(StandardCharsets.US_ASCII);
    /** Partition base offsets to probe. */
    private static final long[] PARTITION_OFFSETS = {0x0000000, 0x18300000, 0x0FD90000, 0x02080000};
    /** The volume descriptor lives at 64 KiB past the partition base. */
    private static final long VOLUME_SECTOR = 32;

    /**
     * Attribute bit that marks an entry as a subdirectory.
     */
    private static final int ATTR_DIRECTORY = 0x10;
    /**
     * 0xFFFF in a child link means there is no subtree.
     */
    private static final int NO_CHILD = 0xFFFF;
    private static final int MAX_DEPTH = 32;
    /**
     * Caps the single allocation made for one directory table at 64 MiB.
     */
    private static final int MAX_DIRECTORY_BYTES = 64 * 1024 * 1024;

    /** A file located inside the image. */
    public static final class Entry {
        public final String relativePath;
        public final long offset;
        public final long size;

        Entry(String relativePath, long offset, long size) {
            this.relativePath = relativePath;
            this.offset = offset;
            this.size = size;
        }
    }

    /** Absolute-offset random access. */
    public interface RandomRead {
        int read(long position, byte[] buffer, int offset, int length) throws IOException;
    }

    private final RandomRead source;
    private final long imageSize;
    private final long base;
    private final long rootSector;
    private final long rootSize;

    private XdvdfsImage(RandomRead source, long imageSize, long base, long rootSector, long rootSize) {
        this.source = source;
        this.imageSize = imageSize;
        this.base = base;
        this.rootSector = rootSector;
        this.rootSize = rootSize;
    }

    /** Probes the known partition bases and returns the volume whose magic matches. */
    public static XdvdfsImage open(RandomRead source, long imageSize)
            throws IOException, GameSetupException {
        for (long partition : PARTITION_OFFSETS) {
            // Example: base 0x18300000 puts the descriptor at 0x18300000 + 32 * 2048 = 0x18310000.
            long volumeOffset = partition + VOLUME_SECTOR * SECTOR;
            // Bases that do not fit in a small image are skipped rather than failing, so the next
            // candidate is still tried.
            if (volumeOffset + SECTOR > imageSize) {
                continue;
            }
            byte[] descriptor = readFully(source, volumeOffset, 32);
            if (startsWithMagic(descriptor)) {
                // Root directory sector and byte size are little-endian 32-bit fields at 0x14 and
                // 0x18 of the descriptor.
                long rootSector = u32(descriptor, 0x14);
                long rootSize = u32(descriptor, 0x18);
                return new XdvdfsImage(source, imageSize, partition, rootSector, rootSize);
            }
        }
        throw new GameSetupException(
                "This file is not an Xbox 360 disc image (no XDVDFS volume found). Choose the .iso of your own Gears of War 2 disc.");
    }

    /** Recursively lists every file with its path relative to the image root. */
    public List<Entry> listFiles() throws IOException, GameSetupException {
        List<Entry> out = new ArrayList<>();
        Set<Long> visitedDirectories = new HashSet<>();
        // The visited set is shared by the whole walk, so no directory sector can be entered twice
        // anywhere in the tree.
        walkDirectory(rootSector, rootSize, "", 0, out, visitedDirectories);
        return out;
    }

    public RandomRead source() {
        return source;
    }

    /**
     * Iterative walk of a directory's XDVDFS binary tree, memory-safe against
     * deep or corrupt discs: bounded directory size/depth, a visited-set
     * against directory cycles and another against repeated entries.
     */
    private void walkDirectory(
            long sector,
            long size,
            String prefix,
            int depth,
            List<Entry> out,
            Set<Long> visitedDirectories) throws IOException, GameSetupException {
        // An empty directory has no table to read and counts as having no files.
        if (size == 0) {
            return;
        }
        // The depth and size caps bound recursion and memory; a repeated sector means a cycle.
        if (depth > MAX_DEPTH || size > MAX_DIRECTORY_BYTES || !visitedDirectories.add(sector)) {
            throw corrupt();
        }
        // The cast is safe because size has just been capped at MAX_DIRECTORY_BYTES.
        byte[] table = readFully(source, checkedOffset(sector, size), (int) size);

        Deque<Integer> stack = new ArrayDeque<>();
        Set<Integer> visitedEntries = new HashSet<>();
        stack.push(0);
        while (!stack.isEmpty()) {
            int offset = stack.pop();
            // An entry offset reached twice means the binary tree loops back on itself.
            if (!visitedEntries.add(offset)) {
                throw corrupt();
            }
            readEntry(table, offset, prefix, depth, out, visitedDirectories, stack);
        }
    }

    private void readEntry(
            byte[] table,
            int offset,
            String prefix,
            int depth,
            List<Entry> out,
            Set<Long> visitedDirectories,
            Deque<Integer> stack) throws IOException, GameSetupException {
        // 14 bytes is the fixed header: two 16-bit links, sector, size, attributes and name
        // length.
        if (offset + 14 > table.length) {
            throw corrupt();
        }
        int left = u16(table, offset);
        int right = u16(table, offset + 2);
        long sector = u32(table, offset + 4);
        long size = u32(table, offset + 8);
        int attributes = table[offset + 12] & 0xFF;
        int nameLen = table[offset + 13] & 0xFF;

        // Empty sector padding (0x00 or 0xFF bytes) in the AVL table terminates branching.
        if (left == NO_CHILD && right == NO_CHILD && (nameLen == 0 || nameLen == 0xFF)) {
            return;
        }
        if (offset + 14 + nameLen > table.length) {
            throw corrupt();
        }
        // ISO-8859-1 maps each byte to exactly one char, so the name length matches nameLen and
        // decoding cannot fail.
        String name = new String(table, offset + 14, nameLen, StandardCharsets.ISO_8859_1);
        // A disc name containing a separator or a dot segment would alter the relative path, so it
        // is refused as corruption.
        if (!SafeName.isSafe(name)) {
            throw corrupt();
        }
        String relative = prefix.isEmpty() ? name : prefix + "/" + name;

        if ((attributes & ATTR_DIRECTORY) != 0) {
            walkDirectory(sector, size, relative, depth + 1, out, visitedDirectories);
        } else {
            // Each file's range is bounds-checked when listed, so later extraction reads stay
            // inside the image.
            out.add(new Entry(relative, checkedOffset(sector, size), size));
        }

        // Queue both subtrees; the right one is popped first.
        pushChild(left, stack);
        pushChild(right, stack);
    }

    /** Child links are stored in 4-byte units; 0 and NO_CHILD mean no child. */
    private static void pushChild(int dwordOffset, Deque<Integer> stack) {
        if (dwordOffset == NO_CHILD || dwordOffset == 0) {
            return;
        }
        // Example: link 5 points 20 bytes into the directory table.
        stack.push(dwordOffset * 4);
    }

    /** sector→byte with long math and a bounds check against the image length. */
    private long checkedOffset(long sector, long size) throws GameSetupException {
        // sector is a long, so the product does not overflow for sectors past 1 GiB of bytes.
        long offset = base + sector * SECTOR;
        if (offset < 0 || size < 0 || offset + size > imageSize) {
            throw corrupt();
        }
        return offset;
    }

    private static GameSetupException corrupt() {
        return new GameSetupException("The disc image is damaged or not a supported Xbox 360 image.");
    }

    // ---- helpers --------------------------------------------------------------

    static byte[] readFully(RandomRead source, long position, int length) throws IOException {
        byte[] buffer = new byte[length];
        int done = 0;
        while (done < length) {
            // Each call asks only for the bytes still missing, because one read may return fewer
            // than requested.
            int read = source.read(position + done, buffer, done, length - done);
            if (read <= 0) {
                throw new IOException("unexpected end of the disc image");
            }
            done += read;
        }
        return buffer;
    }

    private static boolean startsWithMagic(byte[] descriptor) {
        for (int i = 0; i < MAGIC.length; i++) {
            if (descriptor[i] != MAGIC[i]) {
                return false;
            }
        }
        return true;
    }

    private static int u16(byte[] b, int o) {
        return (b[o] & 0xFF) | ((b[o + 1] & 0xFF) << 8);
    }

    private static long u32(byte[] b, int o) {
        return (b[o] & 0xFFL)
                | ((b[o + 1] & 0xFFL) << 8)
                | ((b[o + 2] & 0xFFL) << 16)
                | ((b[o + 3] & 0xFFL) << 24);
    }
}
