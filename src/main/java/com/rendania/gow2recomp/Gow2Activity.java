/*
 * Runs the startup sequence before handing control to the SDL activity. It resolves storage paths,
 * notes whether the previous launch crashed, applies the native environment and lets SDLActivity
 * load the libraries, then shows an update dialog, the game setup screen or the launch options, or
 * leaves SDL's own layout running. Game files come from a picked folder or disc image and are
 * installed on a single worker thread, with progress and results posted back to the main thread. A
 * launch marker file exists only while the started game is resumed, so finding it at the next
 * onCreate means the last session ended without a pause.
 */
package com.rendania.gow2recomp;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import com.rendania.gow2recomp.setup.GameInstaller;
import com.rendania.gow2recomp.setup.GameSetupException;
import com.rendania.gow2recomp.setup.GpuDriverInstaller;
import com.rendania.gow2recomp.setup.IsoInstaller;
import com.rendania.gow2recomp.update.UpdateChecker;
import com.rendania.gow2recomp.update.UpdateInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.lorvolin.port135221.Entry;
import org.libsdl.app.SDLActivity;

/**
 * Java-side entry point of the recompiled game. If the game files are missing, this activity
 * asks for them, copies them into app storage where the recompiled executable expects them, and
 * only then starts the native side.
 */
public class Gow2Activity extends SDLActivity implements GameSetupScreen.Actions,
        LaunchOptionsScreen.Actions {
    private static final String TAG = "Gow2Activity";
    /**
     * Request codes let onActivityResult tell which picker returned, so each one must be distinct.
     */
    private static final int REQUEST_GAME_FOLDER = 0x6702;
    private static final int REQUEST_GAME_ISO = 0x6703;
    private static final int REQUEST_GPU_DRIVER = 0x6704;

    /**
     * A single worker thread, so a GPU driver install and a game install never run at once; tasks
     * run in the order they were queued.
     */
    private final ExecutorService installExecutor = Executors.newSingleThreadExecutor();
    // Set on destroy so an in-flight copy stops writing.
    private final AtomicBoolean installCancelled = new AtomicBoolean(false);

    private GamePaths paths;
    private GameSetupScreen setupScreen;
    private LaunchOptionsScreen launchScreen;
    private LaunchMarker launchMarker;
    private NetworkPlayLocks networkLocks;
    /**
     * Whether the native side has been started in this activity. Once it has, a request to show
     * the launch options ({@link #onNewIntent}) is ignored.
     */
    private boolean nativeStarted;
    /** Cleared in {@link #onPause}. */
    private boolean resumed;

    /** Turns sustained performance mode on or off where the device supports it. */
    public boolean requestSustainedPerformanceMode(boolean enable) {
        // A null PowerManager counts as unsupported. The window call is posted with runOnUiThread,
        // so callers on any thread can use this method.
        PowerManager pm = getSystemService(PowerManager.class);
        boolean supported = pm != null && pm.isSustainedPerformanceModeSupported();
        if (supported) {
            runOnUiThread(() -> getWindow().setSustainedPerformanceMode(enable));
        }
        Log.i(TAG, "Sustained performance mode requested: " + enable + ", supported: " + supported);
        return supported;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        paths = GamePaths.of(this);
        launchMarker = new LaunchMarker(paths.dataDir());
        // Read before anything in this launch can create the marker, so the value reflects only
        // the previous session.
        boolean previousLaunchCrashed = launchMarker.exists();
        // Applied before super.onCreate, where SDL loads the native libraries.
        NativeEnvironment.apply(paths);
        applyDebugLaunchOptions();
        super.onCreate(savedInstanceState);
        Entry.show(this);
        networkLocks = new NetworkPlayLocks(this);
        // Acquired before the broken-library early return below, and onDestroy releases it
        // whenever it was created, so that path releases it too.
        networkLocks.acquire();
        // Nothing to show when the native libraries could not be loaded.
        if (mBrokenLibraries || isFinishing()) {
            return;
        }
        UpdateChecker.refreshIfStale(getApplicationContext(), BuildConfig.VERSION_NAME);
        UpdateInfo pendingUpdate =
                UpdateChecker.pendingUpdate(this, BuildConfig.VERSION_NAME);
        if (pendingUpdate != null && !isFinishing()) {
            // The SDL layout is held back behind an empty view while the dialog is up.
            setContentView(new View(this));
            // Passes true for launchHeldBack because the empty view replaced SDL's layout, so
            // continueLaunch has to put that layout back before the game can run.
            showUpdateDialog(pendingUpdate,
                    () -> continueLaunch(previousLaunchCrashed, true));
        } else {
            continueLaunch(previousLaunchCrashed, false);
        }
        hideSystemBars();
    }

    /**
     * Shows the first screen needed, or starts the game.
     *
     * {@code launchHeldBack}: the SDL layout was replaced and has to be put back to start.
     */
    private void continueLaunch(boolean previousLaunchCrashed, boolean launchHeldBack) {
        // Order matters: missing files win over launch options, and options win over starting.
        // When SDL's layout was never replaced, only the bookkeeping in markNativeStarted is
        // needed.
        if (needsGameSetup()) {
            showGameSetup();
        } else if (shouldShowLaunchOptions(previousLaunchCrashed)) {
            showLaunchOptions(previousLaunchCrashed);
        } else if (launchHeldBack) {
            startNativeSide();
        } else {
            markNativeStarted();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Ignored once the game runs.
        if (nativeStarted
                || !intent.getBooleanExtra(EXTRA_LAUNCH_OPTIONS, false)) {
            return;
        }
        // Stored so shouldShowLaunchOptions and later getIntent() reads see the extra. Without
        // installed game files the request does nothing further.
        setIntent(intent);
        if (paths.isGameInstalled()) {
            showLaunchOptions(false);
        }
    }

    @Override
    protected void onResume() {
        // Set first, because markNativeStarted reads it to decide whether to create the marker
        // itself or leave that to the next onResume.
        resumed = true;
        // The marker exists only while the running game is in the foreground.
        if (nativeStarted) {
            createLaunchMarker();
        }
        super.onResume();
        hideSystemBars();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus returns after dialogs and pickers, so the bars are hidden again each time.
        if (hasFocus) {
            hideSystemBars();
        }
    }

    /** Hides the system bars; a swipe shows them transiently. */
    private void hideSystemBars() {
        // API 30 and later use the insets controller; older releases use the deprecated visibility
        // flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller =
                    getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.systemBars());
                controller.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            hideSystemBarsLegacy();
        }
    }

    @SuppressWarnings("deprecation") // replaced by WindowInsetsController on API 30
    private void hideSystemBarsLegacy() {
        // IMMERSIVE_STICKY gives the same swipe-to-peek behaviour on older releases. The LAYOUT
        // flags lay content out as if the bars were hidden, so it does not shift when they appear.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    @Override
    protected void onPause() {
        resumed = false;
        try {
            // Deleting the marker on every pause keeps a normal pause from counting as a crash. If
            // the delete fails it is only logged, and the leftover marker then reads as a crash on
            // the next launch.
            launchMarker.delete();
        } catch (IOException e) {
            Log.w(TAG, "could not remove launch marker", e);
        }
        super.onPause();
    }

    /**
     * The launch options are shown when the last launch died with the game installed, or when
     * the intent asks for them.
     */
    private boolean shouldShowLaunchOptions(boolean previousLaunchCrashed) {
        // For example, an installed game plus a leftover marker shows the options. The intent
        // extra alone shows them too, with or without a crash.
        return (paths.isGameInstalled() && previousLaunchCrashed)
                || getIntent().getBooleanExtra(EXTRA_LAUNCH_OPTIONS, false);
    }

    private void showLaunchOptions(boolean previousLaunchCrashed) {
        // Cleared so that late install callbacks, which check setupScreen for null, stop touching
        // the old setup views.
        setupScreen = null;
        launchScreen = new LaunchOptionsScreen(this, paths.dataDir(), previousLaunchCrashed, this);
        setContentView(launchScreen.view());
    }

    @Override
    public void play(boolean useSystemDriver) {
        // Stored for markNativeStarted, which applies the driver choice as the native side starts.
        this.useSystemDriver = useSystemDriver;
        startNativeSide();
    }

    @Override
    public void chooseGpuDriver() {
        Intent request = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        request.addCategory(Intent.CATEGORY_OPENABLE);
        request.setType("*/*");
        request.putExtra(Intent.EXTRA_MIME_TYPES,
                new String[] { "application/zip", "application/x-zip-compressed", "application/octet-stream" });
        try {
            startActivityForResult(request, REQUEST_GPU_DRIVER);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "no file picker on this device", e);
            launchScreen.showStatus(getString(R.string.setup_no_picker));
        }
    }

    private void onGpuDriverChosen(Uri zipUri) {
        // Returns early when no launch screen is showing or when the picker was cancelled, which
        // chosenUri reports as null.
        if (launchScreen == null || zipUri == null) {
            return;
        }
        launchScreen.showStatus(getString(R.string.launch_gpu_driver_installing));
        // Queued on the install worker, behind any install that is already running.
        installExecutor.execute(() -> installGpuDriver(zipUri));
    }

    private void installGpuDriver(Uri zipUri) {
        String message;
        // openInputStream can return null. That case becomes an IOException so that a single catch
        // reports every failure, and try-with-resources closes the stream before the UI is
        // updated.
        try (InputStream zip = getContentResolver().openInputStream(zipUri)) {
            if (zip == null) {
                throw new IOException("cannot open the chosen file");
            }
            GpuDriverInstaller.Driver driver = GpuDriverInstaller.install(zip, getFilesDir());
            Log.i(TAG, "GPU driver installed: " + driver.label + " (" + driver.libraryName + ")");
            // An empty status clears any earlier message on success.
            message = "";
        } catch (GameSetupException | IOException | RuntimeException e) {
            Log.w(TAG, "GPU driver not installed", e);
            message = getString(R.string.launch_gpu_driver_failed, e.getMessage());
        }
        // Copied into an effectively final local so that the lambda can capture it.
        String status = message;
        runOnUiThread(() -> {
            // Checked on the main thread, because the screen may have been replaced or the
            // activity destroyed while the worker ran.
            if (launchScreen != null && !isDestroyed()) {
                launchScreen.refreshGpuDriver();
                launchScreen.showStatus(status);
            }
        });
    }

    @Override
    protected String[] getLibraries() {
        return NativeLibraries.loadOrder(BuildConfig.GAME_LIBRARIES);
    }

    /** Where the copied files live. */
    @Override
    protected String[] getArguments() {
        // Passed to the native side as its arguments. The path is the same game folder that
        // isGameInstalled checks.
        return new String[] { "--game_data_root=" + paths.gameDir().getAbsolutePath() };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every picker result passes through chosenUri, so a cancel or missing data reaches its
        // handler as null.
        if (requestCode == REQUEST_GAME_FOLDER) {
            onGameFolderChosen(chosenUri(resultCode, data));
        } else if (requestCode == REQUEST_GAME_ISO) {
            onGameIsoChosen(chosenUri(resultCode, data));
        } else if (requestCode == REQUEST_GPU_DRIVER) {
            onGpuDriverChosen(chosenUri(resultCode, data));
        }
    }

    @Override
    protected void onDestroy() {
        // The flag is raised before shutdownNow, so an installer that polls it stops even if it
        // does not react to the interrupt.
        installCancelled.set(true);
        installExecutor.shutdownNow();
        // Null when onCreate did not get as far as creating the locks.
        if (networkLocks != null) {
            networkLocks.release();
        }
        super.onDestroy();
    }

    @Override
    public void onChooseFolder() {
        Intent request = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        try {
            startActivityForResult(request, REQUEST_GAME_FOLDER);
        } catch (ActivityNotFoundException e) {
            // No picker on this device: say so on the setup screen.
            Log.e(TAG, "no folder picker on this device", e);
            // Only the setup screen's buttons call this method, so setupScreen is the live screen
            // here.
            setupScreen.showChoice(getString(R.string.setup_no_picker));
        }
    }

    @Override
    public void onCheckAgain() {
        // Lets the user place the files by other means and then continue. A miss shows the
        // expected path.
        if (paths.isGameInstalled()) {
            onGameReady();
        } else {
            setupScreen.showChoice(
                    getString(R.string.setup_still_missing, paths.gameDir().getAbsolutePath()));
        }
    }

    private boolean needsGameSetup() {
        return !paths.isGameInstalled() && !isSetupSkipRequested();
    }

    /** {@code SKIP_GAME_SETUP}: debug builds only, so the flag can never reach a release. */
    private boolean isSetupSkipRequested() {
        // The DEBUG check comes first, so the extra is read only in debug builds.
        return BuildConfig.DEBUG
                && getIntent().getBooleanExtra(EXTRA_SKIP_GAME_SETUP, false);
    }

    /**
     * {@code SHOW_WHEN_LOCKED}: shows the activity over the lockscreen and turns the screen on.
     * Debug builds only.
     */
    static final String EXTRA_SHOW_WHEN_LOCKED = "com.example.gow2recomp.extra.SHOW_WHEN_LOCKED";

    /** {@code LAUNCH_OPTIONS}: opens the launch options with a working game. */
    static final String EXTRA_LAUNCH_OPTIONS = "com.example.gow2recomp.extra.LAUNCH_OPTIONS";

    static final String EXTRA_SKIP_GAME_SETUP = "com.example.gow2recomp.extra.SKIP_GAME_SETUP";

    private void applyDebugLaunchOptions() {
        // Shown over the lockscreen only in debug builds that also carry the extra; otherwise this
        // method changes nothing.
        if (!BuildConfig.DEBUG
                || !getIntent().getBooleanExtra(EXTRA_SHOW_WHEN_LOCKED, false)) {
            return;
        }
        setShowWhenLocked(true);
        setTurnScreenOn(true);
    }

    private void showGameSetup() {
        Log.i(TAG, "default.xex not found in " + paths.gameDir() + ", showing the game setup");
        setupScreen = new GameSetupScreen(this, paths.gameDir(), this);
        setContentView(setupScreen.view());
    }

    private static Uri chosenUri(int resultCode, Intent data) {
        // RESULT_OK with data yields the picked URI. A cancel or null data yields null, which each
        // handler treats as no choice.
        return resultCode == RESULT_OK && data != null ? data.getData() : null;
    }

    // Any type: disc images rarely carry a MIME type the picker could narrow by.
    @Override
    public void onChooseIso() {
        Intent request = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        request.addCategory(Intent.CATEGORY_OPENABLE);
        request.setType("*/*");
        try {
            startActivityForResult(request, REQUEST_GAME_ISO);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "no file picker on this device", e);
            setupScreen.showChoice(getString(R.string.setup_no_picker));
        }
    }

    private void onGameIsoChosen(Uri imageUri) {
        // Nothing to report to when the setup screen is no longer showing.
        if (setupScreen == null) {
            return;
        }
        if (imageUri == null) {
            setupScreen.showChoice(getString(R.string.setup_no_file));
            return;
        }
        Log.i(TAG, "extracting the game files from " + imageUri);
        setupScreen.showCopying();
        // Cleared again in onInstallFinished or onInstallFailed, whichever the worker posts.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Extracted on the install worker, off the main thread.
        installExecutor.execute(() -> installFromIso(imageUri));
    }

    private void installFromIso(Uri imageUri) {
        try {
            // Installs into the final game folder through the staging folder, and shares the
            // cancel flag that onDestroy raises.
            IsoInstaller.install(getContentResolver(), imageUri, paths.gameDir(), paths.stagingDir(),
                    this::postProgress, installCancelled);
            // Views are only touched on the main thread.
            runOnUiThread(this::onInstallFinished);
        } catch (GameSetupException e) {
            // A rejection the user can act on, such as the wrong image.
            Log.w(TAG, "disc image rejected: " + e.getMessage());
            runOnUiThread(() -> onInstallFailed(e.getMessage()));
        } catch (IOException | RuntimeException e) {
            // Unexpected failures are wrapped in the generic copy-failed message, with the
            // exception text filled in.
            Log.e(TAG, "disc image extraction failed", e);
            runOnUiThread(() -> onInstallFailed(getString(R.string.setup_copy_failed, e.getMessage())));
        }
    }

    private void onGameFolderChosen(Uri folderUri) {
        if (setupScreen == null) {
            return;
        }
        if (folderUri == null) {
            setupScreen.showChoice(getString(R.string.setup_no_folder));
            return;
        }
        Log.i(TAG, "copying the game files from " + folderUri);
        setupScreen.showCopying();
        // Keeps the screen on for the length of the copy.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        installExecutor.execute(() -> installFrom(folderUri));
    }

    private void installFrom(Uri folderUri) {
        try {
            // Same flow as the disc image path, with the same progress callback, staging folder
            // and cancel flag.
            GameInstaller.install(getContentResolver(), folderUri, paths.gameDir(), paths.stagingDir(),
                    this::postProgress, installCancelled);
            runOnUiThread(this::onInstallFinished);
        } catch (GameSetupException e) {
            Log.w(TAG, "game folder rejected: " + e.getMessage());
            runOnUiThread(() -> onInstallFailed(e.getMessage()));
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "game copy failed", e);
            runOnUiThread(() -> onInstallFailed(getString(R.string.setup_copy_failed, e.getMessage())));
        }
    }

    private void postProgress(long copiedBytes, long totalBytes, String currentFile) {
        // Called on the worker. Each report is posted to the main thread, where showProgress skips
        // it if the setup screen is gone.
        runOnUiThread(() -> showProgress(copiedBytes, totalBytes, currentFile));
    }

    private void showProgress(long copiedBytes, long totalBytes, String currentFile) {
        if (setupScreen != null) {
            setupScreen.showProgress(copiedBytes, totalBytes, currentFile);
        }
    }

    private void onInstallFinished() {
        // This callback is a posted Runnable: the activity can be destroyed before it runs.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Log.i(TAG, "game files copied to " + paths.gameDir());
        // The screen-on flag is cleared even after destruction, but onGameReady runs only for a
        // live activity.
        if (!isDestroyed()) {
            onGameReady();
        }
    }

    private void onInstallFailed(String message) {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (setupScreen != null && !isDestroyed()) {
            setupScreen.showChoice(message);
        }
    }

    private void onGameReady() {
        // The marker is read again rather than reusing onCreate's value, and the same reading
        // becomes the crash flag on the options screen.
        if (shouldShowLaunchOptions(launchMarker.exists())) {
            showLaunchOptions(launchMarker.exists());
        } else {
            startNativeSide();
        }
    }

    /**
     * Every button continues the launch, so the update check never keeps the player out of the
     * game.
     */
    private void showUpdateDialog(UpdateInfo update, Runnable continueLaunch) {
        // setCancelable(false) forces a button choice, and each button runs continueLaunch once,
        // so the launch always continues.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.update_title, update.tag()))
                .setPositiveButton(R.string.update_download, (dialog, which) -> {
                    // The browser is opened and the launch still continues behind it.
                    openUpdateUrl(update.downloadUrl());
                    continueLaunch.run();
                })
                .setNegativeButton(R.string.update_later, (dialog, which) -> continueLaunch.run())
                .setNeutralButton(R.string.update_skip, (dialog, which) -> {
                    UpdateChecker.skipVersion(this, update.tag());
                    continueLaunch.run();
                })
                .setCancelable(false)
                .show();
    }

    private void openUpdateUrl(String url) {
        // Only ever hand the project's release links to an external browser.
        if (url == null
                || !url.startsWith(UpdateChecker.RELEASES_PAGE)) {
            Log.w(TAG, "ignoring an update link outside the project's releases: " + url);
            return;
        }
        // RuntimeException also covers ActivityNotFoundException, which is thrown when no app
        // handles the link.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (RuntimeException e) {
            Log.w(TAG, "no browser for the update link", e);
        }
    }

    /**
     * False unless play() from the launch options set it, and read by markNativeStarted.
     */
    private boolean useSystemDriver;

    /** Puts the SDL layout back and starts the native side. */
    private void startNativeSide() {
        Log.i(TAG, "starting the native side with the game in " + paths.gameDir());
        markNativeStarted();
        setupScreen = null;
        launchScreen = null;
        // mLayout is SDL's own layout. Focusing mSurface routes key input to the game view.
        setContentView(mLayout);
        mSurface.requestFocus();
    }

    private void markNativeStarted() {
        // Honours the driver chosen for this launch.
        NativeEnvironment.applyGpuDriver(getFilesDir(),
                new File(getApplicationInfo().sourceDir), useSystemDriver);
        // When not resumed yet, onResume creates the marker.
        if (resumed) {
            createLaunchMarker();
        }
        // Set last. From here on, onNewIntent ignores launch-option requests and onResume
        // recreates the marker.
        nativeStarted = true;
    }

    private void createLaunchMarker() {
        try {
            // A failure is only logged and the launch goes on. The next start then sees no crash
            // even if this session dies.
            launchMarker.create();
        } catch (IOException e) {
            Log.w(TAG, "could not create launch marker", e);
        }
    }
}
