/*
 * Checks the plain functions the launcher jobs rest on, each with hand-made inputs. TomlRows reads
 * and edits top-level settings rows, and LastLogProvider picks and serves the newest log.
 * LocalNetworkAddress chooses an interface address, and GameSetupScreen scales copy progress. Only
 * the log test touches files.
 */
package com.rendania.gow2recomp;

import static com.rendania.gow2recomp.Fixtures.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.rendania.gow2recomp.LocalNetworkAddress.Candidate;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the launcher's jobs rest on: settings rows, logs, addresses, progress. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void tomlRowsReadAndEditOnlyTopLevelRowsInPlace() {
        // CRLF rows, a '#' inside a quoted string with an escaped quote, a key ab sharing a prefix
        // with a, and a key c found only in table [t].
        String toml = "# c\r\na = 1 # one\r\nab = 3\r\ns = \"x\\\"#y\" # q\r\n[t]\r\nc = 2\r\n";
        // get returns the raw value text up to the trailing comment, quotes included, and skips
        // rows inside tables, so c gives null.
        assertEquals("1", TomlRows.get(toml, "a"));
        assertEquals("\"x\\\"#y\"", TomlRows.get(toml, "s"));
        assertEquals("'#'", TomlRows.get("s = '#'  # c", "s"));
        assertNull(TomlRows.get(toml, "c"));
        // set keeps the row's comment and spacing. A missing key becomes a top-level row before
        // the first table header, with the file's CRLF.
        assertEquals(toml.replace("a = 1 #", "a = 5 #"), TomlRows.set(toml, "a", "5"));
        assertEquals(toml.replace("[t]", "c = 9\r\n[t]"), TomlRows.set(toml, "c", "9"));
        // remove drops the whole row with its line ending; a key found only in a table is left
        // alone.
        assertEquals(toml.replace("a = 1 # one\r\n", ""), TomlRows.remove(toml, "a"));
        assertEquals(toml, TomlRows.remove(toml, "c"));
        // Appending first ends an unterminated last row. Empty text gets LF, and a CR-only text
        // keeps CR.
        assertEquals("a = 1\nb = 2\n", TomlRows.set("a = 1", "b", "2"));
        assertEquals("b = 2\n", TomlRows.set("", "b", "2"));
        assertEquals("a = 1\rb = 2\r", TomlRows.set("a = 1\r", "b", "2"));
    }

    @Test
    public void lastLogProviderServesTheNewestLogReadOnlyFromLogsAlone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File logs = new File(GamePaths.of(app).dataDir(), "logs");
        write(new File(logs, "gow2_7.log"), "7");
        write(new File(logs, "gow2_10.log"), "ten");
        write(new File(logs, "gow2_99.txt"), "not a log");
        File outside = write(temp.newFile("gow2_99.log"), "outside");
        // gow2_99.log is a symbolic link to a file outside logs and must lose to gow2_10 though 99
        // is larger; gow2_99.txt is passed over for its extension.
        Files.createSymbolicLink(new File(logs, "gow2_99.log").toPath(), outside.toPath());
        // newest takes the data folder, the parent of logs; a folder without logs gives null.
        assertEquals("gow2_10.log", LastLogProvider.newest(logs.getParentFile()).getName());
        assertNull(LastLogProvider.newest(temp.newFolder("empty")));

        ContentResolver resolver = app.getContentResolver();
        Uri uri = LastLogProvider.uriFor(app, new File(logs, "gow2_10.log"));
        try (InputStream in = resolver.openInputStream(uri)) {
            assertEquals("ten", new String(in.readAllBytes()));
        }
        try (Cursor row = resolver.query(uri, null, null, null, null)) {
            row.moveToFirst();
            assertEquals("gow2_10.log", row.getString(row.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // SIZE is the byte length of "ten".
            assertEquals(3, row.getLong(row.getColumnIndex(OpenableColumns.SIZE)));
        }
        // Every write or other mode tried here fails; only plain reading is served.
        for (String mode : new String[] {"w", "rw", "rt"}) {
            assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(uri, mode));
        }
        // Refused: the link, a log that does not exist, a path into a subfolder and an encoded ../
        // step.
        for (String path : new String[] {"gow2_99.log", "gow2_1.log", "x/gow2_7.log", "..%2Fgow2_7.log"}) {
            Uri other = Uri.parse("content://com.example.gow2recomp.logs/" + path);
            assertThrows(path, FileNotFoundException.class, () -> resolver.openInputStream(other));
        }
    }

    @Test
    public void localAddressPrefersWifiThenHotspotThenEthernet() {
        Candidate wlan0 = new Candidate("wlan0", "192.0.2.10", 24, true, false);
        Candidate wlan1 = new Candidate("wlan1", "192.0.2.11", 24, true, false);
        Candidate hotspot = new Candidate("swlan0", "192.0.2.12", 24, true, false);
        Candidate aosp = new Candidate("ap0", "192.0.2.13", 24, true, false);
        Candidate eth = new Candidate("eth0", "198.51.100.5", 16, true, false);
        // wlan0 beats wlan1, and any Wi-Fi beats the swlan0 hotspot. swlan0 beats ap0, and eth0
        // wins only when nothing else is left. The answer is address/prefix.
        assertEquals("192.0.2.10/24", LocalNetworkAddress.choose(List.of(eth, hotspot, wlan1, wlan0)));
        assertEquals("192.0.2.11/24", LocalNetworkAddress.choose(List.of(eth, hotspot, wlan1)));
        assertEquals("192.0.2.12/24", LocalNetworkAddress.choose(List.of(eth, hotspot, aosp)));
        // A null entry in the list is skipped.
        assertEquals("198.51.100.5/16", LocalNetworkAddress.choose(Arrays.asList(null, eth)));
        // No choice results from a false fourth flag, a loopback address with the fifth flag true,
        // prefix 0 or 33, a null address, or an rmnet0 interface.
        assertNull(LocalNetworkAddress.choose(List.of(
                new Candidate("wlan0", "192.0.2.10", 24, false, false),
                new Candidate("wlan0", "127.0.0.1", 8, true, true),
                new Candidate("wlan0", "192.0.2.10", 0, true, false),
                new Candidate("wlan0", "192.0.2.10", 33, true, false),
                new Candidate("wlan0", null, 24, true, false),
                new Candidate("rmnet0", "192.0.2.10", 24, true, false))));
        assertNull(LocalNetworkAddress.choose(null));
    }

    @Test
    public void setupProgressIsScaledAndClamped() {
        // Results are per mille: 512 of 2048 is 250 and terabyte-sized values give 500. A zero
        // total counts as done, and results are clamped to 0..1000.
        assertEquals(250, GameSetupScreen.scaledProgress(512, 2048));
        assertEquals(500, GameSetupScreen.scaledProgress(3L << 40, 6L << 40));
        assertEquals(1000, GameSetupScreen.scaledProgress(0, 0));
        assertEquals(1000, GameSetupScreen.scaledProgress(3000, 2000));
        assertEquals(0, GameSetupScreen.scaledProgress(-5, 100));
    }
}
