/*
 * Exercises the setup rules through their public entry points, with Fixtures building the disc
 * images, folders and zip packages. XdvdfsImage is opened at several partition bases and fed
 * damaged root tables, TargetPath and SafeName are checked on hostile names, and GameInstaller
 * copies a document tree served by FolderDocumentsProvider. GpuDriverInstaller is given bad
 * packages after a good one. Each failing case must throw and also leave the earlier state in
 * place: the old game files, the old driver, and no staging or incoming folder.
 */
package com.rendania.gow2recomp.setup;

import static com.rendania.gow2recomp.Fixtures.Disc.entry;
import static com.rendania.gow2recomp.Fixtures.concat;
import static com.rendania.gow2recomp.Fixtures.read;
import static com.rendania.gow2recomp.Fixtures.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.net.Uri;

import com.rendania.gow2recomp.Fixtures;
import com.rendania.gow2recomp.Fixtures.Disc;

import device.FolderDocumentsProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under the installs: disc images, safe paths, the copy and driver packages. */
@RunWith(RobolectricTestRunner.class)
public class SetupRulesTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Opens the image over the disc's reader and reports each file as path@offset+size, so a whole
     * listing can be compared as one list of strings.
     */
    private static List<String> list(Disc disc) throws Exception {
        return XdvdfsImage.open(disc.reader(), disc.size()).listFiles().stream()
                .map(file -> file.relativePath + "@" + file.offset + "+" + file.size)
                .collect(Collectors.toList());
    }

    @Test
    public void everyPartitionBaseIsProbed() throws Exception {
        // Offsets are absolute, so each base shifts both files by the same amount; for base
        // 0x02080000, default.xex is expected at 34078720 + 42 * 2048 = 34164736.
        for (long base : new long[] {0, 0x18300000L, 0x0FD90000L, 0x02080000L}) {
            assertEquals(List.of("default.xex@" + (base + 42 * 2048) + "+4",
                    "media/clip.bik@" + (base + 43 * 2048) + "+5"), list(Disc.game(base)));
        }
        // Open is told the image is 32 * 2048 + 100 = 65636 bytes, and it must refuse rather than
        // return an empty listing.
        Disc small = new Disc(0, 40, new byte[0]);
        assertThrows(GameSetupException.class,
                () -> XdvdfsImage.open(small.reader(), 32 * 2048 + 100));
    }

    @Test
    public void damagedTablesCyclesAndOutOfRangeOffsetsAreRefused() {
        byte[] file = entry(0, 0, 42, 4, 0, "default.xex");
        // Each entry is a variant of the one valid table: cut to 20 bytes, looping, repeated, with
        // an out-of-range value, named "..", or with a size of 64 * 1024 * 1024 + 1 = 67108865.
        byte[][] roots = {
            Arrays.copyOf(file, 20),
            entry(0, 0, 40, 20, 0x10, "loop"),
            concat(entry(0, 7, 42, 4, 0, "default.xex"), entry(0, 7, 42, 4, 0, "again")),
            entry(5, 0, 42, 4, 0, "default.xex"),
            entry(0, 0, 90, 4, 0, "default.xex"),
            entry(0, 0, 42, 0xFFFFFFF0L, 0, "default.xex"),
            entry(0, 0, 42, 4, 0, ".."),
            entry(0, 0, 41, 64 * 1024 * 1024 + 1, 0x10, "huge"),
        };
        for (byte[] root : roots) {
            // Every case gets the same disc data, so only the root table differs, and the refusal
            // must say "damaged" rather than fail some other way.
            GameSetupException refused = assertThrows(GameSetupException.class,
                    () -> list(new Disc(0, 40, root).put(42, new byte[4])));
            assertTrue(refused.getMessage().contains("damaged"));
        }
    }

    @Test
    public void targetPathsAndNamesStayInsideTheRoot() throws IOException {
        File root = temp.newFolder("root");
        assertEquals(new File(root, "a/b.bin"), TargetPath.resolve(root, "a/b.bin"));
        // Covers empty names, parent steps, absolute paths, empty segments, a trailing slash,
        // backslash separators, an embedded NUL and a "./" segment; each must throw IOException.
        for (String bad : new String[] {"", "..", "../x", "a/../../x", "/etc/passwd", "a//b", "a/",
            "a\\..\\x", "nul\0", "./a"}) {
            assertThrows(bad, IOException.class, () -> TargetPath.resolve(root, bad));
        }
        // The link's name is harmless, but it points outside the root, so resolve has to look at
        // the file system and not just at the string.
        Files.createSymbolicLink(new File(root, "link").toPath(), temp.newFolder("outside").toPath());
        assertThrows(IOException.class, () -> TargetPath.resolve(root, "link/x"));
        assertFalse(SafeName.isSafe(null));
        // Leading dots alone do not make a name unsafe; only the cases above are refused.
        assertTrue(SafeName.isSafe("...hidden"));
    }

    @Test
    public void theCopyChecksTheTreeSpaceAndSizesAndLeavesTheOldGameOnFailure() throws Exception {
        // Registers the provider so the resolver can answer the tree URIs built by uriFor.
        Robolectric.buildContentProvider(FolderDocumentsProvider.class)
                .create(FolderDocumentsProvider.AUTHORITY);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        File source = temp.newFolder("source");
        File xex = write(new File(source, "default.xex"), "XEX2");
        write(new File(source, "b.bin"), "bbb");
        File game = temp.newFolder("game");
        write(new File(game, "old.txt"), "old");
        File staging = new File(temp.getRoot(), "staging");
        Uri tree = FolderDocumentsProvider.uriFor(source);

        AtomicBoolean cancel = new AtomicBoolean();
        // The first progress report sets the flag, so the copy is already under way when it sees
        // the cancellation.
        IOException cancelled = assertThrows(IOException.class, () -> GameInstaller.install(
                resolver, tree, game, staging, (done, total, name) -> cancel.set(true), cancel));
        assertEquals("copy cancelled", cancelled.getMessage());
        // When b.bin is reported, default.xex grows from 4 to 8 bytes, so its size no longer
        // matches the 4 bytes the install expects.
        IOException grown = assertThrows(IOException.class, () -> GameInstaller.install(
                resolver, tree, game, staging, (done, total, name) -> append(xex, name), null));
        assertEquals("size mismatch for default.xex", grown.getMessage());
        // Both failures leave the old game untouched and remove the staging folder.
        assertEquals("old", read(new File(game, "old.txt")));
        assertFalse(staging.exists());

        assertThrows(GameSetupException.class, () -> GameInstaller.requireFreeSpace(Long.MAX_VALUE, staging));
        File nested = temp.newFolder("nested");
        write(new File(nested, "sub/default.xex"), "XEX2");
        // default.xex sits only in a subfolder here, and the install must refuse the tree.
        assertThrows(GameSetupException.class, () -> GameInstaller.install(resolver,
                FolderDocumentsProvider.uriFor(nested), game, staging, null, null));

        List<String> reported = new ArrayList<>();
        // The file grown above is now "XEX2more", 8 bytes, plus 3 for b.bin, so the last report
        // for default.xex reads 11/11.
        GameInstaller.install(resolver, tree, game, staging,
                (done, total, name) -> reported.add(name + " " + done + "/" + total), null);
        assertEquals(List.of("b.bin", "default.xex"), Arrays.asList(game.list()).stream().sorted()
                .collect(Collectors.toList()));
        assertTrue(reported.contains("default.xex 11/11"));
    }

    /**
     * Only appends while the file is still 4 bytes, so the text is added once even if b.bin is
     * reported more than once; the IOException is rethrown unchecked from inside the progress
     * callback.
     */
    private static void append(File file, String copying) {
        if (copying.equals("b.bin") && file.length() == 4) {
            try (FileWriter out = new FileWriter(file, true)) {
                out.write("more");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Test
    public void driverPackagesAreCheckedAndABadOneKeepsTheOldDriver() throws Exception {
        File files = temp.newFolder("files");
        // Installs a valid package first, so each later failure can be checked against this driver
        // still being installed.
        GpuDriverInstaller.install(new FileInputStream(Fixtures.driverZip(temp.newFile("old.zip"), "Old")), files);
        String meta = "{\"libraryName\":\"vulkan.so\"}";
        // The valid pair plus 63 extras gives 65 entries, given as name and content pairs like
        // every package below.
        List<String> tooMany = new ArrayList<>(List.of("meta.json", meta, "vulkan.so", "ELF"));
        for (int i = 0; i < 63; i++) {
            tooMany.addAll(List.of("extra" + i + ".so", "x"));
        }
        // The cases are, in order: no meta.json, meta.json that is not JSON, a library that is not
        // a .so, a library name with no file, an entry that leaves the folder, and too many
        // entries.
        String[][] packages = {
            {"readme.txt", "no meta.json"},
            {"meta.json", "not json", "vulkan.so", "ELF"},
            {"meta.json", "{\"libraryName\":\"vulkan.txt\"}", "vulkan.txt", "ELF"},
            {"meta.json", "{\"libraryName\":\"missing.so\"}"},
            {"meta.json", meta, "vulkan.so", "ELF", "../evil.so", "x"},
            tooMany.toArray(new String[0]),
        };
        for (String[] contents : packages) {
            File zip = Fixtures.zip(temp.newFile(), contents);
            assertThrows(GameSetupException.class,
                    () -> GpuDriverInstaller.install(new FileInputStream(zip), files));
        }
        // After all six refusals the first driver is still reported, no incoming folder is left
        // behind, and the escaping entry was not written next to the files folder.
        assertEquals("Old 24.1", GpuDriverInstaller.installed(files).label);
        assertFalse(new File(files, "gpu_driver.incoming").exists());
        assertFalse(new File(temp.getRoot(), "evil.so").exists());
    }
}
