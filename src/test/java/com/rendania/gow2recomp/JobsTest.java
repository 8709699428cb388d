/*
 * Runs each launcher job end to end through Gow2Activity, driven by Device commands such as start,
 * tap, pick, set, intent, restart, kill, pause and resume. Results are checked in the screen text,
 * the files under GamePaths, the Robolectric logs and what Device prints. Each test gets a fresh
 * Device and a release server with no tags. publish swaps that server and repoints UpdateChecker
 * through its URL system property. Game starts are counted from the SDL log line naming the game
 * folder as root.
 */
package com.rendania.gow2recomp;

import static com.rendania.gow2recomp.Fixtures.read;
import static com.rendania.gow2recomp.Fixtures.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.net.wifi.WifiManager;
import android.util.Xml;
import android.view.View;
import android.widget.TextView;

import com.rendania.gow2recomp.setup.GpuDriverInstaller;
import com.rendania.gow2recomp.update.UpdateChecker;

import device.Device;
import device.ReleaseServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.lorvolin.port135221.Entry;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.xmlpull.v1.XmlPullParser;

/** One test a job of the launcher, each run through Gow2Activity on the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Collects what Device prints, such as the intents it opens and the content it streams; the
     * true flag flushes on each println.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private Application app;
    private GamePaths paths;
    private Device device;
    private ReleaseServer releases;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        paths = GamePaths.of(app);
        device = new Device(new PrintStream(printed, true));
        // With no tags the server answers 404, so any update check fails until a test publishes
        // tags.
        publish();
    }

    @After
    public void tearDown() {
        releases.close();
    }

    /** Points the app at a release server publishing these tags (none: it answers 404). */
    private void publish(String... tags) throws IOException {
        // The old server is closed before it is replaced. fetchLatest reads the property on every
        // check, so the running app asks the new server next time.
        if (releases != null) {
            releases.close();
        }
        releases = new ReleaseServer(0, tags);
        System.setProperty(UpdateChecker.URL_PROPERTY, releases.latestUrl());
    }

    private void installGame() throws IOException {
        write(new File(paths.gameDir(), "default.xex"), "XEX2");
    }

    private File settings() {
        return new File(paths.dataDir(), "gow2.toml");
    }

    private String screen() {
        return device.screen();
    }

    private String pick(String button, Object path) {
        device.step("tap " + button);
        device.step("pick " + path);
        return screen();
    }

    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    /** How often the SDL stand-in saw the game start with the game folder as its root. */
    private long gameStarts() {
        // endsWith ignores whatever the log line carries before the message; a start with any
        // other root is not counted.
        String start = "native main would start now with --game_data_root=" + paths.gameDir();
        return logs("SDL").stream().filter(line -> line.endsWith(start)).count();
    }

    @Test
    public void startExportsTheEnvironmentLoadsTheLibrariesAndHoldsTheLocks() {
        device.start("");
        List<String> log = logs("Gow2Activity");
        assertTrue(log.contains("HOME=" + paths.dataDir()));
        assertTrue(log.contains("TMPDIR=" + paths.cacheDir()));
        assertTrue(log.contains("SDL_ORIENTATIONS=LandscapeLeft LandscapeRight"));
        // Either line passes, because the machine running the test may have no Wi-Fi or hotspot
        // address.
        assertTrue(log.stream().anyMatch(line -> line.startsWith("REX_DETECTED_LOCAL_IP=")
                || line.startsWith("no Wi-Fi or hotspot IPv4 address")));
        assertEquals("libraries to load, in order: SDL3, rexruntime, rexgpu-xenos, gow2",
                logs("SDL").get(0));
        // Two Wi-Fi locks are held while the activity runs, and quit releases every one.
        assertEquals(2, shadowOf(app.getSystemService(WifiManager.class)).getActiveLockCount());
        device.quit();
        assertEquals(0, shadowOf(app.getSystemService(WifiManager.class)).getActiveLockCount());
    }

    @Test
    public void missingGameFilesShowTheSetupScreen() {
        device.start("");
        for (String line : new String[] {"Game files needed", "[Choose folder]",
            "[Choose disc image]", "[Check again]", app.getString(R.string.setup_explanation),
            paths.gameDir().getAbsolutePath()}) {
            // Each screen line is indented by two spaces and ends in a newline, so the check
            // matches whole lines, not parts of longer ones.
            assertTrue(line, screen().contains("  " + line + "\n"));
        }
        assertEquals(0, gameStarts());
    }

    @Test
    public void aPickedFolderIsCopiedAndTheGameStarts() throws IOException {
        File folder = temp.newFolder("copy");
        write(new File(folder, "default.xex"), "XEX2");
        write(new File(folder, "Data/maps/a.bin"), "map");
        // This leftover file must be gone after the copy, and the staging folder must be removed
        // as well.
        write(new File(paths.gameDir(), "stale.bin"), "old");
        device.start("");
        pick("Choose folder", folder);
        assertEquals("map", read(new File(paths.gameDir(), "Data/maps/a.bin")));
        assertFalse(new File(paths.gameDir(), "stale.bin").exists());
        assertFalse(paths.stagingDir().exists());
        assertEquals(1, gameStarts());
    }

    @Test
    public void folderMistakesAreReported() throws IOException {
        File nested = temp.newFolder("nested");
        write(new File(nested, "sub/default.xex"), "XEX2");
        File unsafe = temp.newFolder("unsafe");
        write(new File(unsafe, "default.xex"), "XEX2");
        // A backslash is legal in a file name on the test host but SafeName rejects it. The whole
        // copy is refused, and the message names the file.
        write(new File(unsafe, "a\\b"), "x");
        device.start("");
        // An empty pick is reported as no choice.
        assertTrue(pick("Choose folder", "").contains("No folder was chosen."));
        assertTrue(pick("Choose folder", nested).contains("default.xex was not found in the chosen folder"));
        assertTrue(pick("Choose folder", unsafe).contains("cannot be copied safely: a\\b"));
        assertFalse(paths.isGameInstalled());
    }

    @Test
    public void aPickedDiscImageIsExtractedAndTheGameStarts() throws IOException {
        File image = Fixtures.Disc.game(0).writeTo(temp.newFile("game.iso"));
        device.start("");
        pick("Choose disc image", image);
        assertEquals("XEX2", read(new File(paths.gameDir(), "default.xex")));
        assertEquals("movie", read(new File(paths.gameDir(), "media/clip.bik")));
        assertEquals(1, gameStarts());
    }

    @Test
    public void discImageMistakesAreReported() throws IOException {
        File blank = temp.newFile("blank.iso");
        try (RandomAccessFile file = new RandomAccessFile(blank, "rw")) {
            // Forty zero sectors cover sector 32, yet no volume descriptor is found there.
            file.setLength(40 * Fixtures.Disc.SECTOR);
        }
        // The root entry points at sector 900, far past the written image; the app must report
        // damage, not read zeros.
        File damaged = new Fixtures.Disc(0, 40, Fixtures.Disc.entry(0, 0, 900, 4, 0, "default.xex"))
                .writeTo(temp.newFile("damaged.iso"));
        // The root entry points at the root table's own sector, so the disc reads but holds no
        // default.xex.
        File other = new Fixtures.Disc(0, 40, Fixtures.Disc.entry(0, 0, 40, 4, 0, "readme.txt"))
                .writeTo(temp.newFile("other.iso"));
        device.start("");
        assertTrue(pick("Choose disc image", "").contains("No disc image was chosen."));
        assertTrue(pick("Choose disc image", blank).contains("no XDVDFS volume found"));
        assertTrue(pick("Choose disc image", damaged).contains("The disc image is damaged"));
        assertTrue(pick("Choose disc image", other).contains("default.xex was not found in the disc image"));
        assertFalse(paths.isGameInstalled());
    }

    @Test
    public void checkAgainFindsFilesPlacedByOtherMeans() throws IOException {
        device.start("");
        // Before any file exists the message names the folder still missing default.xex; after
        // installGame the same tap starts the game.
        device.step("tap Check again");
        assertTrue(screen().contains("default.xex is still missing from " + paths.gameDir()));
        installGame();
        device.step("tap Check again");
        assertEquals(1, gameStarts());
    }

    @Test
    public void launchOptionsComeAfterACrashByTheExtraANewIntentAndTheShortcut() throws Exception {
        device.start("");
        installGame();
        // Once the game files exist, the extra opens the launch options over the setup screen.
        device.step("intent --launch-options");
        assertTrue(screen().contains(app.getString(R.string.launch_title)));
        device.step("tap Start");
        // While the game runs, a new intent with the extra no longer shows the options.
        device.step("intent --launch-options");
        assertFalse(screen().contains(app.getString(R.string.launch_title)));
        // Killing the running game makes the crash title the next screen; a restart with the extra
        // shows the options again.
        device.step("kill");
        assertTrue(screen().contains(app.getString(R.string.launch_crash_title)));
        device.step("restart --launch-options");
        assertTrue(screen().contains(app.getString(R.string.launch_title)));

        XmlResourceParser shortcuts = app.getResources().getXml(R.xml.shortcuts);
        // Advances to the first intent start tag in the shortcuts XML, failing if the document
        // ends first.
        while (!(shortcuts.next() == XmlPullParser.START_TAG && shortcuts.getName().equals("intent"))) {
            assertTrue(shortcuts.getEventType() != XmlPullParser.END_DOCUMENT);
        }
        Intent shortcut = Intent.parseIntent(app.getResources(), shortcuts, Xml.asAttributeSet(shortcuts));
        assertEquals(Gow2Activity.class.getName(), shortcut.getComponent().getClassName());
        assertTrue(shortcut.getBooleanExtra(Gow2Activity.EXTRA_LAUNCH_OPTIONS, false));
    }

    @Test
    public void startWritesOnlyTheChangedRows() throws IOException {
        installGame();
        // CRLF endings, a hand comment, a trailing row comment and yes as a value, which the
        // screen shows as Auto. The present_effect row under [graphics] belongs to that table, so
        // the filter also shows Auto.
        write(settings(), "# by hand\r\nresolution_scale = 1 # keep\r\ngow2_unlock_fps = yes\r\n"
                + "[graphics]\r\npresent_effect = \"fsr\"\r\n");
        device.start("--launch-options");
        assertTrue(screen().contains("Resolution scale: 1x"));
        assertTrue(screen().contains("Upscaling filter: Auto"));
        assertTrue(screen().contains("Unlocked frame rate: Auto"));
        device.step("set Resolution scale 2x");
        device.step("set Upscaling filter CAS");
        device.step("tap Start");
        // resolution_scale changes in place and keeps its comment, and the yes row is untouched.
        // The new top-level present_effect goes before [graphics] with CRLF, and the table's row
        // stays.
        assertEquals("# by hand\r\nresolution_scale = 2 # keep\r\ngow2_unlock_fps = yes\r\n"
                + "present_effect = \"cas\"\r\n[graphics]\r\npresent_effect = \"fsr\"\r\n", read(settings()));
        assertEquals(1, gameStarts());
    }

    @Test
    public void safeModeWritesTheConservativeValuesAndKeepsThePhonesDriver() throws Exception {
        installGame();
        GpuDriverInstaller.install(new FileInputStream(
                Fixtures.driverZip(temp.newFile("d.zip"), "Turnip")), app.getFilesDir());
        write(settings(), "gow2_unlock_fps = true\n");
        device.start("--launch-options");
        device.step("tap Safe mode");
        // The existing row stays first, and four rows are appended in this order with the file's
        // LF ending.
        assertEquals("gow2_unlock_fps = true\nvulkan_sparse_shared_memory = false\n"
                + "resolution_scale = 1\npresent_effect = \"bilinear\"\n"
                + "gow2_gfx_light_environment_shadows = \"off\"\n", read(settings()));
        assertEquals(1, gameStarts());
        // Although a driver is installed, no GOW2_GPU_ variable is exported.
        assertTrue(logs("Gow2Activity").stream().noneMatch(line -> line.startsWith("GOW2_GPU_")));
    }

    @Test
    public void resetMovesTheSettingsAsideAndShowsAuto() throws IOException {
        installGame();
        write(settings(), "resolution_scale = 2\n");
        device.start("--launch-options");
        assertTrue(screen().contains("Resolution scale: 2x"));
        device.step("tap Reset");
        assertFalse(settings().exists());
        assertEquals("resolution_scale = 2\n", read(new File(paths.dataDir(), "gow2.toml.bak")));
        assertTrue(screen().contains("Resolution scale: Auto"));
    }

    @Test
    public void shareLogOffersTheNewestLog() throws IOException {
        installGame();
        device.start("--launch-options");
        device.step("tap Share log");
        // With no logs folder yet, the button shows the no-log message.
        assertTrue(screen().contains(app.getString(R.string.launch_no_log)));
        write(new File(paths.dataDir(), "logs/gow2_9.log"), "older");
        // gow2_10 must beat gow2_9, so log numbers are compared as numbers, not as text.
        write(new File(paths.dataDir(), "logs/gow2_10.log"), "newest run");
        device.step("tap Share log");
        assertTrue(printed.toString().contains("stream content://com.example.gow2recomp.logs/gow2_10.log\nnewest run"));
    }

    @Test
    public void aCustomDriverIsInstalledShownExportedAndRemoved() throws IOException {
        installGame();
        File zip = Fixtures.driverZip(temp.newFile("turnip.zip"), "Turnip");
        device.start("--launch-options");
        assertTrue(screen().contains("[Remove driver] (disabled)"));
        device.step("tap Choose driver");
        device.step("pick " + zip);
        assertTrue(screen().contains("  Turnip 24.1\n"));
        device.step("tap Start");
        File files = app.getFilesDir();
        assertTrue(logs("Gow2Activity").containsAll(List.of("GOW2_GPU_DRIVER_DIR=" + files + "/gpu_driver/",
                "GOW2_GPU_DRIVER_NAME=vulkan.ad07xx.so", "GOW2_GPU_HOOK_DIR=" + files + "/gpu_driver_hooks")));
        // Each of the three hook libraries copied into gpu_driver_hooks must equal its stub, read
        // relative to the test's working folder.
        for (String hook : new String[] {"libhook_impl.so", "libmain_hook.so", "libc++_shared.so"}) {
            assertEquals(read(new File("stubs/apk/lib/arm64-v8a", hook)),
                    read(new File(files, "gpu_driver_hooks/" + hook)));
        }
        device.step("restart --launch-options");
        // Removing the driver brings back the system driver label, and installed() returns null.
        device.step("tap Remove driver");
        assertTrue(screen().contains(app.getString(R.string.launch_gpu_driver_system)));
        assertEquals(null, GpuDriverInstaller.installed(app.getFilesDir()));
    }

    @Test
    public void theUpdateDialogsButtonsEachContinueTheLaunch() throws IOException {
        installGame();
        device.start("--launch-options");
        // Tags are published after the first screen, so only Check now sees them; v0.4.8 is the
        // one offered.
        publish("v0.4.6", "v0.4.8");
        device.step("tap Check now");
        assertTrue(screen().contains("Update available: v0.4.8"));
        // Each restart finds the remembered newer tag and shows the dialog before launching.
        device.step("restart");
        assertTrue(screen().contains("dialog: Version v0.4.8 is available"));
        device.step("tap Download");
        assertTrue(printed.toString().contains("act=android.intent.action.VIEW"));
        assertTrue(printed.toString().contains(
                " " + UpdateChecker.RELEASES_PAGE + "tag/v0.4.8\n"));
        device.step("restart");
        device.step("tap Later");
        device.step("restart");
        // Skip stores v0.4.8 as skipped, so pendingUpdate returns null at the next restart and no
        // dialog appears.
        device.step("tap Skip this version");
        device.step("restart");
        assertFalse(screen().contains("dialog:"));
        // Download, Later and Skip each continue to the game, and the last restart launches
        // without a dialog: four starts.
        assertEquals(4, gameStarts());
    }

    @Test
    public void checkNowSaysUpToDateOrFailed() throws IOException {
        installGame();
        device.start("--launch-options");
        // No tag is remembered yet, so there is nothing to offer.
        assertTrue(screen().contains("Up to date"));
        publish("v0.4.7");
        device.step("tap Check now");
        // v0.4.7 must not be newer than the running version while v0.4.8 must be. Both update
        // tests therefore need the running version to compare at least 0.4.7 and below 0.4.8.
        assertTrue(screen().contains("Up to date"));
        releases.close();
        device.step("tap Check now");
        // With the server closed the fetch throws and the callback gets ok false; the Check now
        // button is shown again.
        assertTrue(screen().contains("The update check failed"));
        assertTrue(screen().contains("[Check now]\n"));
    }

    @Test
    public void theLaunchMarkerExistsOnlyWhileTheGameIsResumed() throws IOException {
        installGame();
        File marker = new File(paths.dataDir(), "launch_in_progress");
        device.start("--launch-options");
        // The marker is absent on the options screen and exists only between the game's resume and
        // pause.
        assertFalse(marker.exists());
        device.step("tap Start");
        assertTrue(marker.exists());
        device.step("pause");
        assertFalse(marker.exists());
        device.step("resume");
        assertTrue(marker.exists());
    }

    @Test
    public void theGameStartsOnSdlsLayoutWithTheGameFolder() throws IOException {
        installGame();
        device.start("--launch-options");
        device.step("tap Start");
        assertTrue(screen().contains("(no text"));
        // The focused view must be SDL's own view, not a TextView from the launcher screens.
        View focused = device.activity().findViewById(android.R.id.content).findFocus();
        assertNotNull(focused);
        assertFalse(focused instanceof TextView);
        assertEquals(1, gameStarts());
    }

    @Test
    public void sustainedPerformanceModeIsAskedOfThePhone() {
        device.start("--skip-setup");
        // Here the call returns false, and the activity logs both the request and that answer.
        assertFalse(device.activity().requestSustainedPerformanceMode(true));
        assertTrue(logs("Gow2Activity").contains("Sustained performance mode requested: true, supported: false"));
    }

    @Test
    public void debugExtrasSkipTheSetupAndShowOverTheLockscreen() {
        device.start("--skip-setup --show-when-locked");
        // --skip-setup starts the game even though no game files were installed.
        assertEquals(1, gameStarts());
        assertTrue(shadowOf(device.activity()).getShowWhenLocked());
        assertTrue(shadowOf(device.activity()).getTurnScreenOn());
    }

    @Test
    public void theVendorEntryStartsItsCheckAndLogsFailures() {
        device.start("");
        // Starting the activity begins the vendor update check once; Entry.show with null then
        // logs only the unavailable message under its own tag.
        assertEquals(List.of("update check started for com.example.gow2recomp"), logs("VendorSdk"));
        Entry.show(null);
        assertEquals(List.of("Update check unavailable"), logs("AV-PORT-135221"));
    }
}
