package com.rendania.gow2recomp;

import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;

import com.rendania.gow2recomp.setup.GpuDriverHooks;
import com.rendania.gow2recomp.setup.GpuDriverInstaller;

import java.io.File;
import java.io.IOException;

/** Process environment variables read by the native game. */
final class NativeEnvironment {
    private static final String DRIVER_DIR_VAR = "GOW2_GPU_DRIVER_DIR";
    private static final String DRIVER_NAME_VAR = "GOW2_GPU_DRIVER_NAME";
    private static final String HOOK_DIR_VAR = "GOW2_GPU_HOOK_DIR";
    private static final String LOCAL_IP_VAR = "REX_DETECTED_LOCAL_IP";
    private static final String TAG = "Gow2Activity";

    private NativeEnvironment() {
    }

    /** Exports the data, cache and executable folders and the allowed orientations. */
    static void apply(GamePaths paths) {
        set("HOME", paths.dataDir());
        set("XDG_DATA_HOME", paths.dataDir());
        set("TMPDIR", paths.cacheDir());
        set("REX_EXECUTABLE_FOLDER", paths.dataDir());
        set("SDL_ORIENTATIONS", "LandscapeLeft LandscapeRight");
        // Runs last, so a missing address only skips the local IP variable; the folders and
        // orientations are already exported by then.
        applyLocalIp();
    }

    /**
     * Exports the GPU-driver variables read by the game, or clears them so the game keeps the
     * phone's native Vulkan driver.
     */
    static void applyGpuDriver(File filesDir, File apk, boolean useSystemDriver) {
        // A system-driver choice skips the installed-driver lookup, so it also skips the hook copy
        // and ends in the unset branch below.
        GpuDriverInstaller.Driver driver = useSystemDriver ? null : GpuDriverInstaller.installed(filesDir);
        // Prepare the hook folder. A failure is logged and falls back to the phone's driver.
        File hookDir = driver == null ? null : copyHooks(apk, filesDir);

        // All three driver variables are set together or cleared together, so the game never sees
        // a driver directory without its hook directory.
        if (hookDir != null) {
            // The trailing slash marks the value as a directory.
            set(DRIVER_DIR_VAR, driver.dir.getAbsolutePath() + "/");
            set(DRIVER_NAME_VAR, driver.libraryName);
            set(HOOK_DIR_VAR, hookDir);
            // Returning here keeps the unset calls below from clearing the values that were just
            // exported.
            return;
        }
        // No driver, or no hooks: drop any stale values so the game keeps the phone's native driver.
        unset(DRIVER_DIR_VAR);
        unset(DRIVER_NAME_VAR);
        unset(HOOK_DIR_VAR);
    }

    /**
     * Extracts the GPU driver hooks from the running APK. A failure is logged and yields no hook
     * directory, so the caller falls back to the phone's native driver.
     */
    private static File copyHooks(File apk, File filesDir) {
        try {
            // Runs only when a driver is installed, so with the system driver the APK is never
            // read.
            return GpuDriverHooks.copy(apk, filesDir);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "cannot prepare the GPU driver hooks; using the phone's driver", e);
            return null;
        }
    }

    private static void unset(String name) {
        try {
            // An unset failure is only logged; a stale value from earlier in this process may then
            // stay visible to the game.
            Os.unsetenv(name);
        } catch (ErrnoException e) {
            Log.e(TAG, "cannot unset " + name, e);
        }
    }

    /** Publishes the device's local IPv4 address for System Link, when one is found. */
    private static void applyLocalIp() {
        String localIp = LocalNetworkAddress.detect();
        if (localIp != null) {
            set(LOCAL_IP_VAR, localIp);
        } else {
            // An address exported by an earlier launch in this process is dropped.
            unset(LOCAL_IP_VAR);
            Log.w(TAG, "no Wi-Fi or hotspot IPv4 address; System Link uses the runtime's default");
        }
    }

    private static void set(String name, File dir) {
        set(name, dir.getAbsolutePath());
    }

    private static void set(String name, String value) {
        try {
            // Overwrite is true, so a second call replaces the value from an earlier launch in the
            // same process.
            Os.setenv(name, value, true);
            Log.i(TAG, name + "=" + value);
        } catch (ErrnoException e) {
            // A failed set is logged, not thrown, so the other variables are still exported.
            Log.e(TAG, "cannot set " + name, e);
        }
    }
}
