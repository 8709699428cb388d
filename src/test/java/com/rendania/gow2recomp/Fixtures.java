/*
 * Builds test inputs in code: UTF-8 text files, zips of name and content pairs, GPU driver
 * packages and XDVDFS disc images. A Disc keeps only its non-zero byte ranges, in a map sorted by
 * absolute offset. The same map feeds both reader(), which serves bytes from memory, and writeTo,
 * which writes a sparse file of size() bytes. Sector numbers passed to Disc are relative to its
 * base offset.
 */
package com.rendania.gow2recomp;

import com.rendania.gow2recomp.setup.XdvdfsImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Test data built in code: text files, zips and sparse XDVDFS disc images. */
public final class Fixtures {
    private Fixtures() {
    }

    public static File write(File file, String text) throws IOException {
        // Makes the parent folders first, so a nested name such as Data/maps/a.bin can be written
        // in one call.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    public static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** A zip of name and content pairs. */
    public static File zip(File file, String... namesAndContents) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // Arguments come in pairs, name then content; with an odd count, index i + 1 runs past
            // the array and throws.
            for (int i = 0; i < namesAndContents.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndContents[i]));
                out.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    public static File driverZip(File file, String name) throws IOException {
        // The library entry holds only the text ELF; the name and version 24.1 are what the launch
        // screen shows, as "Turnip 24.1".
        return zip(file, "meta.json", "{\"name\":\"" + name
                + "\",\"driverVersion\":\"24.1\",\"libraryName\":\"vulkan.ad07xx.so\"}",
                "vulkan.ad07xx.so", "ELF");
    }

    /** A disc image held as byte ranges at absolute offsets, zeros elsewhere. */
    public static final class Disc {
        public static final int SECTOR = 2048;
        /**
         * Keys are absolute offsets, so a later put at the same sector replaces the earlier bytes.
         */
        private final TreeMap<Long, byte[]> ranges = new TreeMap<>();
        private final long base;

        /** The volume descriptor at {@code base} names the root table, stored at its sector. */
        public Disc(long base, long rootSector, byte[] rootTable) {
            // base is set before the first put, because put adds it to every offset.
            this.base = base;
            // The descriptor sits at sector 32 past base, byte base + 65536. It holds the magic
            // text, then the root table's sector and byte length, each a little-endian u32.
            put(32, concat("MICROSOFT*XBOX*MEDIA".getBytes(StandardCharsets.US_ASCII),
                    u32(rootSector), u32(rootTable.length)));
            put(rootSector, rootTable);
        }

        /**
         * The game's disc: default.xex, media/clip.bik in a subfolder, and an empty dlc folder whose
         * table is one sector of 0xFF padding.
         */
        public static Disc game(long base) {
            byte[] media = entry(0, 0, 43, 5, 0, "clip.bik");
            // Links count four-byte units. default.xex's entry is (14 + 11 + 3) / 4 * 4 = 28
            // bytes, so right link 7 reaches media at byte 28. Media's entry is 20 bytes, so right
            // link 12 reaches dlc at byte 48. The root table is 68 bytes.
            byte[] root = concat(entry(0, 7, 42, 4, 0, "default.xex"),
                    entry(0, 12, 41, media.length, 0x10, "media"), entry(0, 0, 44, SECTOR, 0x10, "dlc"));
            byte[] padding = new byte[SECTOR];
            Arrays.fill(padding, (byte) 0xFF);
            return new Disc(base, 40, root).put(41, media).put(44, padding)
                    .put(42, "XEX2".getBytes(StandardCharsets.US_ASCII))
                    .put(43, "movie".getBytes(StandardCharsets.US_ASCII));
        }

        public Disc put(long sector, byte[] data) {
            ranges.put(base + sector * SECTOR, data);
            return this;
        }

        /** One directory entry, padded to four bytes; links count in four-byte units. */
        public static byte[] entry(int left, int right, long sector, long size, int attributes,
                String name) {
            // The fixed part is 14 bytes: two shorts, two ints and two single bytes. Adding 3
            // before the integer division rounds up, so "clip.bik" needs 22 bytes and gets 24.
            ByteBuffer entry = ByteBuffer.allocate((14 + name.length() + 3) / 4 * 4)
                    .order(ByteOrder.LITTLE_ENDIAN);
            entry.putShort((short) left).putShort((short) right).putInt((int) sector)
                    .putInt((int) size).put((byte) attributes).put((byte) name.length())
                    .put(name.getBytes(StandardCharsets.ISO_8859_1));
            // The unused tail is filled with 0xFF, the same byte game() uses to pad its empty dlc
            // table.
            while (entry.hasRemaining()) {
                entry.put((byte) 0xFF);
            }
            return entry.array();
        }

        public long size() {
            Map.Entry<Long, byte[]> last = ranges.lastEntry();
            // Rounds the end of the last range up to a sector boundary, adding a whole sector when
            // it already lies on one. For game(0) the padding ends at 92160, giving 94208.
            return (last.getKey() + last.getValue().length + SECTOR) / SECTOR * SECTOR;
        }

        public XdvdfsImage.RandomRead reader() {
            return (position, buffer, offset, length) -> {
                // Zeros first, then each range is copied where it overlaps the requested window;
                // the call always reports the full length as read.
                Arrays.fill(buffer, offset, offset + length, (byte) 0);
                for (Map.Entry<Long, byte[]> range : ranges.entrySet()) {
                    long start = Math.max(position, range.getKey());
                    long end = Math.min(position + length, range.getKey() + range.getValue().length);
                    if (start < end) {
                        System.arraycopy(range.getValue(), (int) (start - range.getKey()), buffer,
                                (int) (offset + start - position), (int) (end - start));
                    }
                }
                return length;
            };
        }

        public File writeTo(File file) throws IOException {
            try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
                // Sizing the file first leaves every gap between ranges as zeros.
                out.setLength(size());
                for (Map.Entry<Long, byte[]> range : ranges.entrySet()) {
                    out.seek(range.getKey());
                    out.write(range.getValue());
                }
            }
            return file;
        }

        private static byte[] u32(long value) {
            return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) value).array();
        }
    }

    public static byte[] concat(byte[]... parts) {
        ByteBuffer all = ByteBuffer.allocate(Arrays.stream(parts).mapToInt(p -> p.length).sum());
        for (byte[] part : parts) {
            all.put(part);
        }
        return all.array();
    }
}
