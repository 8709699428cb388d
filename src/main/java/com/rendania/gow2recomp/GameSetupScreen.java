/*
 * Builds the setup screen's view tree in code: a scroll view holding a column with the title,
 * three action buttons, a progress bar, a status line, the explanation and the selectable game
 * path. The activity drives it through three states. showChoice re-enables the buttons and shows
 * an optional error, showCopying disables them and shows an indeterminate bar, and showProgress
 * switches the bar to determinate and fills in byte counts. Button clicks go straight to the
 * Actions callbacks, and the screen keeps no state beyond its views.
 */
package com.rendania.gow2recomp;

import android.app.Activity;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.util.TypedValue;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.rendania.gow2recomp.setup.ByteSize;

import java.io.File;

/**
 * The screen shown whenever the game files are missing. Everything is built in code.
 */
final class GameSetupScreen {
    /** Implemented by the activity, to which every button hands control. */
    interface Actions {
        void onChooseFolder();

        void onChooseIso();

        void onCheckAgain();
    }

    private static final int PADDING_DP = 32;
    private static final int GAP_DP = 16;
    private static final int TITLE_SP = 24;
    private static final int BODY_SP = 16;
    /** Scale of the progress bar, so byte counts fit an int without losing the percentage. */
    static final int PROGRESS_SCALE = 1000;

    private final Activity activity;
    private final ScrollView root;
    private final Button chooseButton;
    private final Button isoButton;
    private final Button checkButton;
    private final ProgressBar progressBar;
    private final TextView statusText;

    /**
     * The buttons, bar and status view are created before column() runs, because column() and
     * buttonRow() place these same fields into the layout.
     */
    GameSetupScreen(Activity activity, File gameDir, Actions actions) {
        this.activity = activity;
        chooseButton = button(R.string.setup_choose_folder, v -> actions.onChooseFolder());
        isoButton = button(R.string.setup_choose_iso, v -> actions.onChooseIso());
        checkButton = button(R.string.setup_check_again, v -> actions.onCheckAgain());
        progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        statusText = text("", BODY_SP);
        root = new ScrollView(activity);
        root.addView(column(gameDir));
        // Keeps the content clear of the system bars and display cutouts.
        applySafeAreaPadding();
        // Starts in the choice state with an empty message, which hides both the status line and
        // the progress bar.
        showChoice("");
    }

    /**
     * Padding for everything the system draws over the window: the system bars and display
     * cutouts.
     */
    private void applySafeAreaPadding() {
        // The insets are returned as they came, not consumed, and the padding is recomputed each
        // time the system dispatches new insets, such as after a rotation.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            Rect safe = safeArea(insets);
            view.setPadding(safe.left, safe.top, safe.right, safe.bottom);
            return insets;
        });
    }

    /** Bars and cutouts together, as left/top/right/bottom. */
    static Rect safeArea(WindowInsets insets) {
        // From API 30 one call returns the combined extent of bars and cutout per side, so no
        // per-side maximum is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Insets bars = insets.getInsets(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            return new Rect(bars.left, bars.top, bars.right, bars.bottom);
        }
        return legacySafeArea(insets);
    }

    @SuppressWarnings("deprecation") // used only below API 30
    private static Rect legacySafeArea(WindowInsets insets) {
        int left = insets.getSystemWindowInsetLeft();
        int top = insets.getSystemWindowInsetTop();
        int right = insets.getSystemWindowInsetRight();
        int bottom = insets.getSystemWindowInsetBottom();
        DisplayCutout cutout = insets.getDisplayCutout();
        if (cutout == null) {
            return new Rect(left, top, right, bottom);
        }
        // Below API 30 the bars and the cutout are reported separately, so each side takes the
        // larger. For example, a 24px status bar under an 80px cutout gives a top of 80.
        return new Rect(
                Math.max(left, cutout.getSafeInsetLeft()),
                Math.max(top, cutout.getSafeInsetTop()),
                Math.max(right, cutout.getSafeInsetRight()),
                Math.max(bottom, cutout.getSafeInsetBottom()));
    }

    View view() {
        return root;
    }

    /** Enables the choice buttons, with an optional message shown above the explanation. */
    void showChoice(String errorMessage) {
        setButtonsEnabled(true);
        progressBar.setVisibility(View.GONE);
        statusText.setText(errorMessage);
        // A null or empty message hides the line, so showChoice("") is the plain idle state.
        statusText.setVisibility(errorMessage == null || errorMessage.isEmpty()
                ? View.GONE : View.VISIBLE);
        // Focus goes to the first button so key or controller navigation starts on an enabled
        // control.
        chooseButton.requestFocus();
    }

    /** Shown while the copy starts; indeterminate until progress is reported. */
    void showCopying() {
        setButtonsEnabled(false);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.VISIBLE);
        statusText.setVisibility(View.VISIBLE);
        statusText.setText(R.string.setup_copying);
    }

    /** Reports how much has been copied, and which file is being written now. */
    void showProgress(long copiedBytes, long totalBytes, String currentFile) {
        progressBar.setIndeterminate(false);
        // The max is set before the progress, so the value is clamped against the 1000 scale
        // rather than whatever max the bar had before.
        progressBar.setMax(PROGRESS_SCALE);
        progressBar.setProgress(scaledProgress(copiedBytes, totalBytes));
        statusText.setVisibility(View.VISIBLE);
        // The format string receives the copied size, the total size and the current file name, in
        // that order.
        statusText.setText(activity.getString(R.string.setup_progress,
                ByteSize.format(copiedBytes), ByteSize.format(totalBytes), currentFile));
    }

    /**
     * {@code copiedBytes} out of {@code totalBytes} on a {@link #PROGRESS_SCALE} scale, clamped
     * so a stale or rounded total never pushes the bar past full.
     */
    static int scaledProgress(long copiedBytes, long totalBytes) {
        // A zero or negative total, as for an empty source, reports a full bar instead of dividing
        // by zero.
        if (totalBytes <= 0) {
            return PROGRESS_SCALE;
        }
        // Multiplies before dividing, in long, so gigabyte sizes keep their precision. For
        // example, 512 of 2048 bytes gives 512*1000/2048 = 250. A negative copied count is treated
        // as 0.
        long scaled = Math.max(0, copiedBytes) * PROGRESS_SCALE / totalBytes;
        // If copied exceeds total, the bar is capped: 3000 of 2000 gives 1500, which is capped to
        // 1000.
        return (int) Math.min(PROGRESS_SCALE, scaled);
    }

    private LinearLayout column(File gameDir) {
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        int padding = dp(PADDING_DP);
        column.setPadding(padding, padding, padding, padding);

        column.addView(text(activity.getString(R.string.setup_title), TITLE_SP));
        // Every child after the title gets its own spaced() params: full width and a 16dp top gap.
        column.addView(buttonRow(), spaced());
        column.addView(progressBar, spaced());
        column.addView(statusText, spaced());
        column.addView(text(activity.getString(R.string.setup_explanation), BODY_SP), spaced());
        column.addView(pathText(gameDir), spaced());
        return column;
    }

    private LinearLayout buttonRow() {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.addView(chooseButton);
        row.addView(isoButton);
        row.addView(checkButton);
        return row;
    }

    private Button button(int labelRes, View.OnClickListener listener) {
        Button button = new Button(activity);
        button.setText(labelRes);
        button.setOnClickListener(listener);
        return button;
    }

    private TextView text(String value, int sizeSp) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        return view;
    }

    private TextView pathText(File gameDir) {
        // Monospace and selectable, so the path can be read and copied.
        TextView view = text(gameDir.getAbsolutePath(), BODY_SP);
        view.setTypeface(Typeface.MONOSPACE);
        view.setTextIsSelectable(true);
        return view;
    }

    private LinearLayout.LayoutParams spaced() {
        // A fresh instance on each call, so no two children share one params object.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(GAP_DP);
        return params;
    }

    private void setButtonsEnabled(boolean enabled) {
        chooseButton.setEnabled(enabled);
        isoButton.setEnabled(enabled);
        checkButton.setEnabled(enabled);
    }

    private int dp(int value) {
        // Converts dp to pixels with the screen density, rounded. For example, 32dp at density
        // 2.75 gives 88px.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
