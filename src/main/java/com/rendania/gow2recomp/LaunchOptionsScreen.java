/*
 * Builds a scrolling view of spinners tied to keys in gow2.toml, plus controls for the GPU driver,
 * log sharing and updates. refresh reads the file into original and lets each Choice pick its row.
 * start passes original through every Choice in turn, adds the safe profile if asked, writes only
 * text that differs, then calls play. The loaded flag stops start from writing over a file it
 * failed to read. The constructor builds the column, which registers the choices, before refresh
 * loads them.
 */
package com.rendania.gow2recomp;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.rendania.gow2recomp.setup.GpuDriverInstaller;
import com.rendania.gow2recomp.update.UpdateChecker;
import com.rendania.gow2recomp.update.UpdateInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/** Pre-launch graphics controls. Declared choices are edited only in
 *  memory and never written until the user presses Start; undeclared entries
 *  in {@code gow2.toml} are preserved untouched. */
final class LaunchOptionsScreen {
    interface Actions {
        /** Start the game; true forces the conservative safe profile
         *  on top of this screen's selections. */
        void play(boolean safeMode);

        /** Let the user choose a GPU driver package. */
        void chooseGpuDriver();
    }

    /** Auto/On/Off values; null maps to Auto (key removed). */
    private static final String[] TRILEVEL = {null, "true", "false"};
    /**
     * Same three rows, but written as TOML strings "on" and "off" instead of booleans.
     */
    private static final String[] QUOTED_TRILEVEL = {null, "\"on\"", "\"off\""};

    private final Activity activity;
    private final Actions actions;
    private final File dataDir;
    private final ScrollView root;
    private final TextView status;
    private final TextView updateStatus;
    private final Button updateButton;
    private final TextView gpuDriver;
    private final Button gpuDriverRemove;
    /**
     * Filled by addChoice while column runs; order here is the order apply runs in.
     */
    private final List<Choice> choices = new ArrayList<>();
    /**
     * Text last read from or written to gow2.toml, the base for every edit and the baseline for
     * the change check in start.
     */
    private String original = "";
    /**
     * False after a failed read; start then retries the read and gives up if it fails again.
     */
    private boolean loaded;

    LaunchOptionsScreen(Activity activity, File dataDir, boolean crashed, Actions actions) {
        this.activity = activity;
        this.dataDir = dataDir;
        this.actions = actions;
        status = text("", 16);
        // A polite live region makes accessibility services announce new status messages.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        updateStatus = text("", 16);
        updateButton = button(R.string.update_check_now, v -> checkForUpdates());
        gpuDriver = text("", 16);
        gpuDriverRemove = button(R.string.launch_gpu_driver_remove, v -> removeGpuDriver());
        root = new ScrollView(activity);
        root.addView(column(crashed));
        // Pads the scroll view by the safe area from the insets each time they change; the insets
        // are returned unconsumed.
        root.setOnApplyWindowInsetsListener((scrolledView, windowInsets) -> {
            Rect safeArea = GameSetupScreen.safeArea(windowInsets);
            scrolledView.setPadding(safeArea.left, safeArea.top, safeArea.right, safeArea.bottom);
            return windowInsets;
        });
        refresh();
    }

    View view() { return root; }

    private LinearLayout column(boolean crashed) {
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        int padding = dp(32);
        column.setPadding(padding, padding, padding, padding);

        column.addView(text(activity.getString(crashed
                ? R.string.launch_crash_title : R.string.launch_title), 24));
        // Each values array lines up with its label array by index; index 0 is null, meaning Auto,
        // which removes the key.
        addChoice(column, R.string.launch_gpu_sparse, "vulkan_sparse_shared_memory",
                new int[]{R.string.launch_auto, R.string.launch_on, R.string.launch_off},
                TRILEVEL);
        addChoice(column, R.string.launch_resolution, "resolution_scale",
                new int[]{R.string.launch_auto, R.string.launch_1x, R.string.launch_2x},
                new String[]{null, "1", "2"});
        addChoice(column, R.string.launch_filter, "present_effect",
                new int[]{R.string.launch_auto, R.string.launch_bilinear,
                        R.string.launch_fsr, R.string.launch_cas, R.string.launch_sgsr},
                new String[]{null, "\"bilinear\"", "\"fsr\"", "\"cas\"", "\"sgsr\""});
        addChoice(column, R.string.launch_unlock_fps, "gow2_unlock_fps",
                new int[]{R.string.launch_auto, R.string.launch_on, R.string.launch_off},
                TRILEVEL);
        addChoice(column, R.string.launch_shadows, "gow2_gfx_light_environment_shadows",
                new int[]{R.string.launch_auto, R.string.launch_on, R.string.launch_off},
                QUOTED_TRILEVEL);
        column.addView(text(activity.getString(R.string.launch_shadows_hint), 14));
        addGpuDriverRow(column);

        column.addView(button(R.string.launch_play, v -> start(false)), spaced());
        column.addView(button(R.string.launch_safe_mode, v -> start(true)), spaced());
        column.addView(button(R.string.launch_reset, v -> reset()), spaced());
        column.addView(button(R.string.launch_share_log, v -> shareLog()), spaced());
        column.addView(updateStatus, spaced());
        column.addView(updateButton, spaced());
        column.addView(status, spaced());
        // Shows whatever pending state is already known; no check starts here.
        refreshUpdateLine();
        return column;
    }

    private void addGpuDriverRow(LinearLayout column) {
        column.addView(text(activity.getString(R.string.launch_gpu_driver), 16), spaced());
        column.addView(gpuDriver);
        column.addView(button(R.string.launch_gpu_driver_choose,
                v -> actions.chooseGpuDriver()), spaced());
        column.addView(gpuDriverRemove, spaced());
        column.addView(text(activity.getString(R.string.launch_gpu_driver_hint), 14));
        refreshGpuDriver();
    }

    /**
     * Reads the driver from getFilesDir, not dataDir, and removeGpuDriver reruns it to update the
     * row after a removal.
     */
    void refreshGpuDriver() {
        GpuDriverInstaller.Driver installed =
                GpuDriverInstaller.installed(activity.getFilesDir());
        // With no installed driver the row shows the system label and disables Remove.
        gpuDriver.setText(installed != null ? installed.label
                : activity.getString(R.string.launch_gpu_driver_system));
        gpuDriverRemove.setEnabled(installed != null);
    }

    void showStatus(String message) { status.setText(message); }

    private void removeGpuDriver() {
        GpuDriverInstaller.remove(activity.getFilesDir());
        refreshGpuDriver();
    }

    /** Values are TOML literals written through {@link TomlRows}; a null
     *  value means "remove the key". */
    private void addChoice(LinearLayout column, int labelRes, String key,
            int[] labelResources, String[] values) {
        TextView label = text(activity.getString(labelRes), 16);
        Spinner spinner = new Spinner(activity);
        // setLabelFor links by id, so the spinner needs one generated.
        spinner.setId(View.generateViewId());
        label.setLabelFor(spinner.getId());
        spinner.setContentDescription(activity.getString(labelRes));
        String[] labels = new String[labelResources.length];
        for (int i = 0; i < labelResources.length; i++) {
            labels[i] = activity.getString(labelResources[i]);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        choices.add(new Choice(key, values, spinner));
        column.addView(label, spaced());
        column.addView(spinner);
    }

    private void refresh() {
        // Cleared first so a read that throws leaves start blocked.
        loaded = false;
        try {
            File settings = settings();
            // A missing file reads as empty text; any stored value that matches no row loads as
            // Auto.
            original = settings.exists()
                    ? new String(Files.readAllBytes(settings.toPath()), StandardCharsets.UTF_8) : "";
            for (Choice choice : choices) choice.load(original);
            loaded = true;
            status.setText("");
        } catch (IOException | RuntimeException e) {
            showError(R.string.launch_read_failed, e);
        }
    }

    private void start(boolean safeMode) {
        // One retry, so a read error that has since cleared does not block starting.
        if (!loaded) refresh();
        if (!loaded) return;
        try {
            String selected = selectedSettings();
            // Safe mode overrides the selection with conservative values; the
            // file is written only when the result differs from what was read.
            if (safeMode) {
                selected = safeSettings(selected);
            }
            // Untouched controls return original unchanged, so nothing is written; safe mode on a
            // file that already holds the safe values writes nothing either.
            if (!selected.equals(original)) {
                writeSettings(selected);
                // Keeps original equal to the file just written, so a second start with no changes
                // skips the write.
                original = selected;
            }
        } catch (IOException | RuntimeException e) {
            showError(R.string.launch_write_failed, e);
            return;
        }
        // Reached only after a write succeeded or was not needed.
        actions.play(safeMode);
    }

    private String selectedSettings() {
        // Starts from the file text, not blank, so keys this screen does not handle are carried
        // through.
        String selected = original;
        for (Choice choice : choices) selected = choice.apply(selected);
        return selected;
    }

    private static String safeSettings(String settings) {
        // Four keys are forced; gow2_unlock_fps keeps the user's choice.
        settings = TomlRows.set(settings, "vulkan_sparse_shared_memory", "false");
        settings = TomlRows.set(settings, "resolution_scale", "1");
        settings = TomlRows.set(settings, "present_effect", "\"bilinear\"");
        return TomlRows.set(settings, "gow2_gfx_light_environment_shadows", "\"off\"");
    }

    private void writeSettings(String settings) throws IOException {
        Files.createDirectories(dataDir.toPath());
        // Writing to a temporary file first means gow2.toml is replaced only after the full text
        // is on disk; a failed write leaves it as it was.
        File temporary = File.createTempFile("gow2-settings-", ".tmp", dataDir);
        try {
            Files.write(temporary.toPath(), settings.getBytes(StandardCharsets.UTF_8));
            Files.move(temporary.toPath(), settings().toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temporary path is gone and this does nothing; after a
            // failure it removes the leftover.
            Files.deleteIfExists(temporary.toPath());
        }
    }

    private void reset() {
        try {
            File settings = settings();
            if (settings.exists()) {
                // A single backup; an earlier gow2.toml.bak is overwritten.
                File backup = new File(dataDir, "gow2.toml.bak");
                Files.move(settings.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException | RuntimeException e) {
            showError(R.string.launch_reset_failed, e);
            return;
        }
        // The file is now missing, so refresh loads every control as Auto.
        refresh();
    }

    private void shareLog() {
        try {
            File newest = LastLogProvider.newest(dataDir);
            if (newest == null) {
                status.setText(R.string.launch_no_log);
                return;
            }
            Uri stream = LastLogProvider.uriFor(activity, newest);
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_STREAM, stream);
            // The clip data and read grant let the app chosen in the share sheet open the URI.
            share.setClipData(ClipData.newRawUri(newest.getName(), stream));
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(share,
                    activity.getString(R.string.launch_share_title)));
        } catch (IOException | RuntimeException e) {
            showError(R.string.launch_share_failed, e);
        }
    }

    private File settings() {
        return new File(dataDir, "gow2.toml");
    }

    private void showError(int resource, Exception failure) {
        // The exception message fills the resource's format argument and may be null.
        status.setText(activity.getString(resource, failure.getMessage()));
    }

    private void refreshUpdateLine() {
        UpdateInfo pending = UpdateChecker.pendingUpdate(
                activity, BuildConfig.VERSION_NAME);
        updateStatus.setText(pending != null
                ? activity.getString(R.string.update_available, pending.tag())
                : activity.getString(R.string.update_up_to_date));
    }

    private void checkForUpdates() {
        // Disabled so a second check cannot start until the callback enables it again.
        updateButton.setEnabled(false);
        updateStatus.setText(R.string.update_checking);
        UpdateChecker.refreshNow(activity.getApplicationContext(), BuildConfig.VERSION_NAME,
                (ok, info, newer) -> activity.runOnUiThread(() -> {
                    updateButton.setEnabled(true);
                    // A newer result with null info falls through to the up-to-date text.
                    if (!ok) updateStatus.setText(R.string.update_check_failed);
                    else if (newer && info != null) updateStatus.setText(
                            activity.getString(R.string.update_available, info.tag()));
                    else updateStatus.setText(R.string.update_up_to_date);
                }));
    }

    private Button button(int resource, View.OnClickListener listener) {
        Button button = new Button(activity);
        button.setText(resource);
        button.setOnClickListener(listener);
        return button;
    }

    private TextView text(String value, int size) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        return view;
    }

    private LinearLayout.LayoutParams spaced() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(16);
        return params;
    }

    private int dp(int value) {
        // Converts dp to pixels: at density 2.0, 32 dp gives 64 px.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private static final class Choice {
        private final String key;
        private final String[] values;
        private final Spinner spinner;
        /**
         * Row index chosen from the file at the last load.
         */
        private int initialSelection;
        /**
         * Set once the user picks any row other than the loaded one, and left set even if they go
         * back to it.
         */
        private boolean edited;

        Choice(String key, String[] values, Spinner spinner) {
            this.key = key;
            this.values = values;
            this.spinner = spinner;
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Selecting initialSelection, as load does, leaves edited unset.
                    if (position != initialSelection) edited = true;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        void load(String settings) {
            String current = TomlRows.get(settings, key);
            // For TRILEVEL, a stored true gives row 1, and an unknown value such as "yes" gives
            // row 0.
            initialSelection = selectionOf(current);
            this.edited = false;
            spinner.setSelection(initialSelection);
        }

        private int selectionOf(String current) {
            // Starts at 1 because values[0] is null and equals on it would throw.
            for (int i = 1; i < values.length; i++) {
                if (values[i].equals(current)) return i;
            }
            return 0;
        }

        String apply(String settings) {
            int selected = spinner.getSelectedItemPosition();
            // Preserve hand-edited values until the user actively changes this
            // control, even if the edited value maps to the same visible row.
            if (!edited && selected == initialSelection) return settings;
            String replacement = values[selected];
            // A null value (the Auto row) removes the key.
            return replacement == null
                    ? TomlRows.remove(settings, key) : TomlRows.set(settings, key, replacement);
        }
    }
}
