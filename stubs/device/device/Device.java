/*
 * STAND-IN for the player's phone: the start command (stubs/device/start). It runs the real
 * Gow2Activity under Robolectric (sdk 35, the project's manifest and resources), prints the app's
 * log lines as they come and the screen after each step, and takes the player's steps from
 * standard input, one a line (README.md lists them). Its pickers answer through
 * FolderDocumentsProvider; it waits for the app's background work before it prints the screen.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.rendania.gow2recomp.Gow2Activity;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public final class Device {
    /** The start command's flags and the launch-intent extras they set to true. */
    private static final Map<String, String> EXTRAS = Map.of(
            "--launch-options", "com.example.gow2recomp.extra.LAUNCH_OPTIONS",
            "--skip-setup", "com.example.gow2recomp.extra.SKIP_GAME_SETUP",
            "--show-when-locked", "com.example.gow2recomp.extra.SHOW_WHEN_LOCKED");
    private static final int[] DIALOG_BUTTONS = {
        DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL
    };
    private static final String FLAGS_PROPERTY = "device.flags";

    private final PrintStream out;
    private ActivityController<Gow2Activity> controller;
    /** The picker the app started and the player has not answered yet. */
    private ShadowActivity.IntentForResult picker;
    private String progressShown = "";

    public Device(PrintStream out) {
        this.out = out;
        Robolectric.buildContentProvider(FolderDocumentsProvider.class)
                .create(FolderDocumentsProvider.AUTHORITY);
    }

    /** The intent the launcher icon sends, with each flag's extra set. */
    public static Intent launchIntent(String flags) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.example.gow2recomp", Gow2Activity.class.getName());
        for (String flag : flags.trim().split("\\s+")) {
            if (flag.isEmpty()) {
                continue;
            }
            if (!EXTRAS.containsKey(flag)) {
                throw new IllegalArgumentException("unknown flag " + flag + "; flags: " + EXTRAS.keySet());
            }
            intent.putExtra(EXTRAS.get(flag), true);
        }
        return intent;
    }

    public Gow2Activity activity() {
        return controller.get();
    }

    /** Starts the app from the launcher with these flags and waits until it settles. */
    public void start(String flags) {
        Intent intent = launchIntent(flags);
        // The last activity's windows are gone: after a kill, no pause or destroy came first.
        AlertDialog dialog = openDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
        picker = null;
        controller = Robolectric.buildActivity(Gow2Activity.class, intent).setup();
        settle();
    }

    /** Does one step of the player's, waits for the app and prints the screen. */
    public void step(String line) {
        String[] words = line.trim().split("\\s+", 2);
        String rest = words.length > 1 ? words[1].trim() : "";
        try {
            switch (words[0]) {
                case "tap": tap(rest); break;
                case "set": set(rest); break;
                case "pick": pick(rest); break;
                case "pause": controller.pause(); break;
                case "resume": controller.resume(); break;
                case "kill": start(""); break; // a crash: no pause, no destroy
                case "restart":
                    launchIntent(rest);
                    quit();
                    start(rest);
                    break;
                case "intent": controller.newIntent(launchIntent(rest)); break;
                default: throw new IllegalArgumentException("unknown step " + words[0]);
            }
        } catch (RuntimeException e) {
            out.println("! " + e.getMessage());
        }
        settle();
        out.print(screen());
    }

    /** Closes the app as the player leaving it would. */
    public void quit() {
        controller.pause().stop().destroy();
    }

    private void tap(String label) {
        List<View> buttons = new ArrayList<>();
        AlertDialog dialog = openDialog();
        if (dialog != null) {
            for (int which : DIALOG_BUTTONS) {
                buttons.add(dialog.getButton(which));
            }
        } else {
            collect(content(), Button.class, buttons);
        }
        for (View view : buttons) {
            Button button = (Button) view;
            if (button != null && button.getVisibility() == View.VISIBLE
                    && label.equals(button.getText().toString())) {
                if (!button.isEnabled()) {
                    throw new IllegalStateException("the button " + label + " is disabled");
                }
                button.performClick();
                return;
            }
        }
        throw new IllegalArgumentException("no button " + label + " on the screen");
    }

    private void set(String labelAndOption) {
        List<View> spinners = new ArrayList<>();
        collect(content(), Spinner.class, spinners);
        for (View view : spinners) {
            Spinner spinner = (Spinner) view;
            String label = String.valueOf(spinner.getContentDescription());
            if (labelAndOption.startsWith(label + " ")) {
                String option = labelAndOption.substring(label.length() + 1).trim();
                List<String> options = options(spinner);
                if (!options.contains(option)) {
                    throw new IllegalArgumentException(label + " offers no " + option + ": " + options);
                }
                spinner.setSelection(options.indexOf(option));
                return;
            }
        }
        throw new IllegalArgumentException("no choice for " + labelAndOption);
    }

    /** Answers the open picker with a folder or file of this machine, or cancels it. */
    private void pick(String path) {
        if (picker == null) {
            throw new IllegalStateException("no picker is open");
        }
        Intent answer = null;
        if (!path.isEmpty()) {
            File picked = new File(path).getAbsoluteFile();
            if (!picked.exists()) {
                throw new IllegalArgumentException("no such file or folder " + picked);
            }
            answer = new Intent().setData(FolderDocumentsProvider.uriFor(picked))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        ShadowActivity.IntentForResult request = picker;
        picker = null;
        shadowOf(activity()).receiveResult(request.intent,
                answer != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, answer);
        controller.resume();
    }

    /** Runs the main looper until the install worker and the update checks are done too. */
    public void settle() {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = !installsDone() | updateChecksRunning();
            if (!busy && shadowOf(Looper.getMainLooper()).isIdle()) {
                break;
            }
        }
        startedActivities();
    }

    private boolean installsDone() {
        Future<?> queued;
        try {
            Field field = Gow2Activity.class.getDeclaredField("installExecutor");
            field.setAccessible(true);
            queued = ((ExecutorService) field.get(activity())).submit(() -> { });
        } catch (RejectedExecutionException e) {
            return true;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        try {
            queued.get(200, TimeUnit.MILLISECONDS);
            return true;
        } catch (TimeoutException e) {
            showProgress();
            return false;
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean updateChecksRunning() {
        boolean running = false;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("gow2-update-check") && thread.isAlive()) {
                running = true;
                try {
                    thread.join(50);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        return running;
    }

    /** While an install runs: the bar and the status line under it, when they change. */
    private void showProgress() {
        List<View> bars = new ArrayList<>();
        collect(content(), ProgressBar.class, bars);
        for (View bar : bars) {
            if (bar.getVisibility() != View.VISIBLE) {
                continue;
            }
            ViewGroup parent = (ViewGroup) bar.getParent();
            View next = parent.getChildAt(parent.indexOfChild(bar) + 1);
            String line = progress((ProgressBar) bar)
                    + (next instanceof TextView ? " " + ((TextView) next).getText() : "");
            if (!line.equals(progressShown)) {
                progressShown = line;
                out.println("  ... " + line);
            }
        }
    }

    /** Pickers wait for the player's pick; a share or a link is shown as the phone would. */
    private void startedActivities() {
        ShadowActivity shadow = shadowOf(activity());
        for (ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
                started != null; started = shadow.getNextStartedActivityForResult()) {
            Intent intent = started.intent;
            if (Intent.ACTION_OPEN_DOCUMENT_TREE.equals(intent.getAction())
                    || Intent.ACTION_OPEN_DOCUMENT.equals(intent.getAction())) {
                picker = started;
                // A phone pauses the app while the picker covers it, but Robolectric only records
                // the started intent, so the pause happens here and pick resumes the app after
                // handing over the result.
                controller.pause();
                out.println("picker open for a "
                        + (Intent.ACTION_OPEN_DOCUMENT_TREE.equals(intent.getAction()) ? "folder" : "file")
                        + ": answer with pick PATH, or pick alone to cancel");
            } else if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
                // A phone would show the chooser and pass the stream to the app the player picks;
                // here no app is started, the wrapped intent is only printed and its stream is
                // read back the way a receiving app would read it.
                Intent shared = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
                Uri stream = shared.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
                out.println("share chooser \"" + intent.getStringExtra(Intent.EXTRA_TITLE) + "\": "
                        + shared + " stream " + stream);
                out.println(read(stream));
            } else {
                // Any other started activity, such as a link, is only printed: no browser or other
                // app opens, and the app stays in front.
                out.println("started " + intent + (intent.getData() != null ? " " + intent.getData() : ""));
            }
        }
    }

    /** What a receiving app reads through the shared content URI. */
    public String read(Uri stream) {
        try (InputStream in = activity().getContentResolver().openInputStream(stream)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            return "! cannot read " + stream + ": " + e;
        }
    }

    /** The screen as text: texts, buttons, choices, the progress bar and an open dialog. */
    public String screen() {
        StringBuilder screen = new StringBuilder("--- screen ---\n");
        int shown = describe(content(), screen);
        if (shown == 0) {
            screen.append("  (no text: an empty view or the game's surface)\n");
        }
        AlertDialog dialog = openDialog();
        if (dialog != null) {
            screen.append("  dialog: ").append(shadowOf(dialog).getTitle()).append('\n');
            for (int which : DIALOG_BUTTONS) {
                Button button = dialog.getButton(which);
                if (button != null && button.getVisibility() == View.VISIBLE) {
                    screen.append("    [").append(button.getText()).append("]\n");
                }
            }
        }
        return screen.toString();
    }

    private static int describe(View view, StringBuilder screen) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return 0;
        }
        if (view instanceof Spinner) {
            Spinner spinner = (Spinner) view;
            screen.append("  ").append(spinner.getContentDescription()).append(": ")
                    .append(spinner.getSelectedItem()).append("   ")
                    .append(String.join(" | ", options(spinner))).append('\n');
            return 1;
        }
        int shown = 0;
        if (view instanceof Button) {
            screen.append("  [").append(((Button) view).getText()).append(']')
                    .append(view.isEnabled() ? "" : " (disabled)").append('\n');
            shown++;
        } else if (view instanceof TextView && ((TextView) view).getLabelFor() == View.NO_ID
                && ((TextView) view).getText().length() > 0) {
            screen.append("  ").append(((TextView) view).getText()).append('\n');
            shown++;
        } else if (view instanceof ProgressBar) {
            screen.append("  ").append(progress((ProgressBar) view)).append('\n');
            shown++;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                shown += describe(group.getChildAt(i), screen);
            }
        }
        return shown;
    }

    private static String progress(ProgressBar bar) {
        return bar.isIndeterminate() ? "(progress: working)"
                : "(progress: " + bar.getProgress() + "/" + bar.getMax() + ")";
    }

    private static List<String> options(Spinner spinner) {
        List<String> options = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            options.add(String.valueOf(spinner.getAdapter().getItem(i)));
        }
        return options;
    }

    private View content() {
        return activity().findViewById(android.R.id.content);
    }

    private static void collect(View view, Class<? extends View> type, List<View> found) {
        if (type.isInstance(view)) {
            found.add(view);
        }
        if (view instanceof ViewGroup && !(view instanceof Spinner)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), type, found);
            }
        }
    }

    private static AlertDialog openDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The start command: flags as the launch intent's extras, then steps from standard input. */
    public static void main(String[] args) {
        System.setProperty(FLAGS_PROPERTY, String.join(" ", args));
        Result result = new JUnitCore().run(Session.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** One session of the player's, inside Robolectric's sandbox. */
    @RunWith(RobolectricTestRunner.class)
    public static final class Session {
        @Test
        public void play() throws IOException {
            ShadowLog.stream = System.out;
            Device device = new Device(System.out);
            device.start(System.getProperty(FLAGS_PROPERTY, ""));
            System.out.print(device.screen());
            BufferedReader steps = new BufferedReader(
                    new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line = steps.readLine(); line != null; line = steps.readLine()) {
                if (line.isBlank() || line.trim().startsWith("#")) {
                    continue;
                }
                System.out.println("> " + line.trim());
                if (line.trim().equals("quit")) {
                    break;
                }
                device.step(line);
            }
            device.quit();
        }
    }
}
