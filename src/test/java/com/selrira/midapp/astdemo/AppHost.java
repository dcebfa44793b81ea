/*
 * Simulates the device around the app under Robolectric. It starts the backend server, launches
 * the app's activities, runs the main looper and plays the user's typing, taps, menu picks and
 * keys. Every action ends in settle, which repeats step until the app is quiet. Each step runs the
 * looper's due tasks, launches the activities the app started and ends the finished ones, keeping
 * its own back stack in Android's lifecycle order. After each step, record adds the top screen's
 * description when it changed, so waitFor can fail with the screens seen. System.exit from app
 * code is caught by a SecurityManager and only recorded in exitStatus.
 */
package com.selrira.midapp.astdemo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.selrira.midapp.ast.sdk.sdkapi.SdkInterface;
import com.selrira.midapp.astdemo.gui.activation.SoftwareActivationActivity;
import com.selrira.midapp.astdemo.gui.devicename.DeviceNameActivity;
import com.selrira.midapp.astdemo.gui.login.LoginActivity;
import com.selrira.midapp.backend.BackendServer;
import com.selrira.midapp.token.TokenHost;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * The host's part, for the tests and the start command: the backend server, the launcher activity,
 * the activities the app starts and finishes, the main looper, and the user's taps and typing. Each
 * screen the app shows is recorded (and printed when asked): activity, title, visible texts.
 */
public final class AppHost {

    /**
     * The port that both BackendServer.start and admin use.
     */
    public static final int SERVER_PORT = 8480;
    public static final String TOKEN = "mIDentity Air 4711";
    public static final String TOKEN_ADDRESS = "00:11:22:33:AA:BB";

    /** The status the app last asked the process to end with (System.exit): recorded, not done. */
    public static volatile Integer exitStatus;

    static {
        // Installed once, when AppHost loads: every permission check passes, and only exits are
        // inspected.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                // Walks the calling stack. An exit requested from an app class records the status
                // and is refused by an exception, so the test JVM keeps running. Frames of AppHost
                // and its nested classes are skipped, and exits from other code go through.
                for (StackTraceElement frame : new Throwable().getStackTrace()) {
                    if (frame.getClassName().startsWith("com.selrira.midapp.astdemo.")
                            && !frame.getClassName().startsWith(AppHost.class.getName())) {
                        exitStatus = status;
                        throw new SecurityException("the app ended the process with " + status);
                    }
                }
            }
        });
    }

    /**
     * Runs each test method in a sandbox of its own, as a new process: the app's static state
     * (singletons, handlers, AppState) starts over for every start of the app.
     */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            // The added name is no real class: it only makes each test method's configuration
            // differ, so Robolectric builds one sandbox per method instead of sharing one.
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquireClass("process." + method.getDeclaringClass().getName() + "." + method.getName()).build();
        }
    }

    /**
     * The back stack, whose last entry is the top screen.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Screen descriptions in the order seen, one per change.
     */
    private final List<String> screens = new ArrayList<>();
    /** The intents for other apps (browser, viewer, settings) the app started, in order. */
    public final List<Intent> outside = new ArrayList<>();
    private final boolean print;
    /**
     * The last description recorded, compared against to skip repeats.
     */
    private String lastScreen = "";

    private AppHost(boolean print) {
        this.print = print;
    }

    /** Starts the backend and the app from its launcher intent. */
    public static AppHost start(boolean print) {
        try {
            // A server that fails to start aborts the test with an unchecked exception.
            BackendServer.start(SERVER_PORT);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        // Cleared so that any status seen later comes from this start.
        exitStatus = null;
        return new AppHost(print).relaunch();
    }

    /** The user starts the app from its launcher (again, once it has closed; its process lives on). */
    public AppHost relaunch() {
        // The launcher intent names the app's launcher activity, which launch puts on the stack.
        launch(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
        return settle();
    }

    /**
     * Starts in the given config bundle (the preference the settings screen writes) with a bonded
     * token in range (TokenHost: TOKEN at TOKEN_ADDRESS in the given TokenAsm state, PIN 123456 and
     * PUK 12345678 as far as the state has them) and the location permission its search asks for.
     */
    public static AppHost start(boolean print, String bundle, int tokenState) {
        // commit writes synchronously, so the bundle is stored before the launcher activity reads
        // the preferences.
        RuntimeEnvironment.getApplication().getSharedPreferences("selrira_ast_demoapp", 0).edit()
                .putString("CONFIG_BUNDLE", bundle).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TokenHost.install(TOKEN, TOKEN_ADDRESS, tokenState, "123456", "12345678");
        return start(print);
    }

    public void stop() {
        // From top to bottom, each activity is paused, stopped and destroyed.
        for (int i = stack.size() - 1; i >= 0; i--) {
            stack.get(i).pause().stop().destroy();
        }
        stack.clear();
        BackendServer.stop();
        new SdkInterface().exit(0); // the process ends: its native core asks the server nothing more
    }

    /** A plain call to the backend's admin API: path and key/value pairs; returns the answer. */
    public static String admin(String path, String... keyValues) {
        try {
            StringBuilder query = new StringBuilder();
            // Arguments come in key and value pairs, with keys as given and values URL-encoded:
            // admin("/admin/user", "user", "alice", "code", "1111-2222-3333") asks for
            // /admin/user?user=alice&code=1111-2222-3333.
            for (int i = 0; i < keyValues.length; i += 2) {
                query.append(i == 0 ? "" : "&").append(keyValues[i]).append('=')
                        .append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
            }
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + SERVER_PORT + path + "?" + query).openConnection();
            // An error status reads the error stream, so the server's refusal text is returned
            // rather than thrown.
            try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                return out.toString(StandardCharsets.UTF_8.name());
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public Activity top() {
        // Null before the first launch and after stop.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    public List<String> screens() {
        return screens;
    }

    /** Runs the main looper and the activity changes until nothing happens for a while. */
    public AppHost settle() {
        // The condition is never met, so this ends after 400 ms without work, or at the 20 s
        // limit.
        return settleUntil(h -> false, 400);
    }

    /** Settles until the top activity is of the given class; fails with the screens seen otherwise. */
    public AppHost waitFor(Class<? extends Activity> screen) {
        return waitFor(h -> screen.isInstance(h.top()), screen.getSimpleName());
    }

    /** Settles until the latest dialog shows a text containing the given one. */
    public AppHost waitForDialog(String text) {
        return waitFor(h -> h.dialogText().contains(text), "dialog \"" + text + "\"");
    }

    public AppHost waitFor(Predicate<AppHost> condition, String what) {
        // With 20000 as the quiet time too, only the condition or the 20 s limit ends the wait,
        // and the condition is tested once more afterwards.
        settleUntil(condition, 20000);
        if (!condition.test(this)) {
            throw new AssertionError("no " + what + "; screens seen:\n" + String.join("\n", screens) + "\nnow: " + describe());
        }
        return this;
    }

    private AppHost settleUntil(Predicate<AppHost> condition, int quietMillis) {
        long quietSince = System.currentTimeMillis();
        // The overall limit is at least 20 s, whatever quietMillis is.
        long end = System.currentTimeMillis() + Math.max(quietMillis, 20000);
        while (System.currentTimeMillis() < end) {
            // Each step is followed by record and the condition, so a screen that shows for a
            // single step is still seen.
            boolean busy = step();
            record();
            if (condition.test(this)) {
                return this;
            }
            // Any work restarts the quiet interval, so settle ends only 400 ms after the last step
            // that did something.
            if (busy) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > quietMillis) {
                return this;
            }
            try {
                // The pause lets other threads post their work between rounds.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return this;
    }

    /** One round of the host: the looper's due tasks, then started and finished activities. */
    private boolean step() {
        // Tasks pending before idling mark the round as busy.
        boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> started = new ArrayList<>();
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            started.add(0, next); // handed out latest first; launched in the order the app started them
        }
        for (Intent intent : started) {
            launch(intent);
            busy = true;
        }
        // Scans from the top, so removing an entry leaves the lower indexes valid.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity activity = stack.get(i).get();
            if (activity.isFinishing() || activity.isDestroyed()) {
                ActivityController<? extends Activity> finished = stack.remove(i);
                // Android's order: the finished screen pauses, the one below comes back, then the
                // finished one stops and ends (so the app stays in the foreground throughout)
                if (!activity.isDestroyed()) {
                    finished.pause();
                }
                // i equal to the new stack size means the finished activity was the top, and only
                // then does the one below resume; a finished one in the middle just ends.
                if (i > 0 && i == stack.size()) { // as on a device, the screen below starts before the finished one stops
                    Activity below = stack.get(i - 1).get();
                    // A result is delivered only if the finished activity set a code or data, with
                    // its own start intent as the request.
                    if (shadowOf(activity).getResultIntent() != null || shadowOf(activity).getResultCode() != 0) {
                        shadowOf(below).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                    }
                    stack.get(i - 1).restart().resume();
                }
                if (!activity.isDestroyed()) {
                    finished.stop().destroy();
                }
                busy = true;
            }
        }
        return busy;
    }

    private void launch(Intent intent) {
        if (intent.getComponent() == null) {
            outside.add(intent); // views of other apps (browser, settings): nothing to run here
            return;
        }
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // By default the new activity is pushed on top.
        int from = stack.size();
        if ((intent.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK)) != 0) {
            // CLEAR_TASK clears the whole stack. CLEAR_TOP clears from the lowest instance of the
            // class upward, that instance included, so a new one replaces it; with no instance it
            // is a plain push. For example, Main, Login, WebView with CLEAR_TOP to Login gives
            // Main and a new Login.
            int index = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 ? 0 : indexOf(cls);
            from = index >= 0 ? index : from;
        }
        // Android's order: the screen on top pauses, the new one starts, then the one left stops
        // (so the app stays in the foreground throughout) and the cleared ones end
        ActivityController<? extends Activity> last = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (last != null) {
            last.pause();
        }
        // Copied first, because the subList view is emptied on the next line.
        List<ActivityController<? extends Activity>> cleared = new ArrayList<>(stack.subList(from, stack.size()));
        stack.subList(from, stack.size()).clear();
        // setup creates, starts and resumes the new activity before the old ones stop.
        stack.add(Robolectric.buildActivity(cls, intent).setup());
        // Cleared activities end from the top down, and the old top was already paused, so it is
        // not paused twice.
        for (int i = cleared.size() - 1; i >= 0; i--) {
            (cleared.get(i) == last ? last : cleared.get(i).pause()).stop().destroy();
        }
        // An old top that stays on the stack is only stopped, beneath the new one.
        if (last != null && !cleared.contains(last)) {
            last.stop();
        }
    }

    private int indexOf(Class<?> cls) {
        // Searched from the bottom, and isInstance also matches subclasses.
        for (int i = 0; i < stack.size(); i++) {
            if (cls.isInstance(stack.get(i).get())) {
                return i;
            }
        }
        return -1;
    }

    /** A user the server knows, activated through the activation screen as the user types it; ends on the login screen. */
    public AppHost activate(String user, String code, String pin) {
        // The server knows the user and number before the screen sends them.
        admin("/admin/user", "user", user, "code", code);
        return waitFor(SoftwareActivationActivity.class).type(R.id.init_userid, user).type(R.id.init_actnumber, code)
                .type(R.id.init_pin, pin).type(R.id.init_pin_reenter, pin).click(R.id.btn_activation)
                .waitForDialog(RuntimeEnvironment.getApplication().getString(R.string.app_activated))
                .clickDialog(DialogInterface.BUTTON_POSITIVE).waitFor(LoginActivity.class);
    }

    /** The first login of a new device: its PIN, then the proposed device name; ends on the default page. */
    public AppHost logIn(String pin) {
        // DeviceNameActivity appears on a device's first login, and its button accepts the
        // proposed name.
        return type(R.id.pin, pin).click(R.id.btn_login).waitFor(DeviceNameActivity.class).click(R.id.btn_init_device_name)
                .waitForDialog(RuntimeEnvironment.getApplication().getString(R.string.device_name_changed))
                .clickDialog(DialogInterface.BUTTON_POSITIVE).waitFor(h -> !(h.top() instanceof DeviceNameActivity), "the default page");
    }

    /** Types into a field of the top screen, as the user would. */
    public AppHost type(int id, String text) {
        EditText field = (EditText) top().findViewById(id);
        // Focus first, as a tap would give it, then the field's whole text is replaced.
        field.requestFocus();
        field.setText(text);
        return this;
    }

    /** Taps a view of the top screen. */
    public AppHost click(int id) {
        View view = top().findViewById(id);
        // performClick returns false when the view has no click listener, reported with the view's
        // resource name.
        if (!view.performClick()) {
            throw new AssertionError("not clickable: " + top().getResources().getResourceEntryName(id));
        }
        return settle();
    }

    /** Taps a button of the latest dialog (DialogInterface.BUTTON_POSITIVE, ...). */
    public AppHost clickDialog(int which) {
        ((AlertDialog) topDialog()).getButton(which).performClick();
        return settle();
    }

    /** The dialog the user sees: the latest shown one that still shows. */
    private static Dialog topDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Searched newest first, skipping dialogs that no longer show.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        // Null when no dialog shows, in which case dialogText returns an empty text.
        return null;
    }

    /** Whether the top screen's options menu, as it opens, shows the item. */
    public boolean menuShows(int itemId) {
        Menu menu = shadowOf(top()).getOptionsMenu();
        // Runs as when the menu opens, so items the screen hides in its current state count as not
        // shown.
        top().onPrepareOptionsMenu(menu);
        return menu.findItem(itemId) != null && menu.findItem(itemId).isVisible();
    }

    /** Selects an options-menu item of the top screen; only one the opened menu shows. */
    public AppHost menu(int itemId) {
        if (!menuShows(itemId)) {
            throw new AssertionError("menu item not shown: " + top().getResources().getResourceEntryName(itemId));
        }
        shadowOf(top()).clickMenuItem(itemId);
        return settle();
    }

    /** Picks the entry with the label in the action bar's drop-down. */
    public AppHost navigate(int label) {
        // The first Spinner anywhere in the window is taken as the action bar's drop-down.
        Spinner spinner = find(top().getWindow().getDecorView(), Spinner.class, null);
        for (int i = 0; spinner != null && i < spinner.getCount(); i++) {
            // Each entry's view is built from the adapter and searched for a TextView showing
            // exactly the label.
            if (find(spinner.getAdapter().getView(i, null, spinner), TextView.class, top().getString(label)) != null) {
                spinner.setSelection(i, false);
                return settle();
            }
        }
        // Also reached when the window has no spinner.
        throw new AssertionError("no drop-down entry " + top().getString(label) + ": " + describe());
    }

    /** The first view of the type (showing the text, if one is given) in the view's tree, or null. */
    public static <T extends View> T find(View view, Class<T> type, String text) {
        // Depth first, a view before its children; a text is compared only when given, and then
        // the view must be a TextView.
        if (type.isInstance(view) && (text == null || text.contentEquals(((TextView) view).getText()))) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The user leaves the app (home button), then comes back to it. */
    public AppHost background() {
        // Only pause and stop, so the activity survives and foreground restarts it.
        stack.get(stack.size() - 1).pause().stop();
        return settle();
    }

    public AppHost foreground() {
        stack.get(stack.size() - 1).restart().resume();
        return settle();
    }

    public AppHost back() {
        // Calls onBackPressed directly, whereas backKey goes through the screen's key handling.
        top().onBackPressed();
        return settle();
    }

    /** The back key as the device delivers it: the screen's onKeyDown, then onBackPressed unless it took the key. */
    public AppHost backKey() {
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        return settle();
    }

    /** The texts of the dialog on top, if one shows. */
    public String dialogText() {
        Dialog dialog = topDialog();
        if (dialog == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // An AlertDialog gives its title and message first, as "title | message", then every
        // visible text of its window; other dialogs give only the texts.
        if (dialog instanceof AlertDialog) {
            CharSequence title = shadowOf((AlertDialog) dialog).getTitle();
            sb.append(title == null ? "" : title).append(" | ").append(shadowOf((AlertDialog) dialog).getMessage());
        }
        texts(dialog.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    /** The top screen as the user sees it: activity, title, visible texts, and a dialog if one shows. */
    public String describe() {
        Activity activity = top();
        if (activity == null) {
            return "(no screen)";
        }
        // For example LoginActivity "title": "label" [hint] <Button>: the class and title, then
        // the texts in view order.
        StringBuilder sb = new StringBuilder(activity.getClass().getSimpleName()).append(" \"").append(activity.getTitle()).append("\":");
        texts(activity.getWindow().getDecorView(), sb);
        String dialog = dialogText();
        return dialog.isEmpty() ? sb.toString() : sb.append("\n  dialog: ").append(dialog).toString();
    }

    private static void texts(View view, StringBuilder sb) {
        // A view that is not visible hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // An empty field shows its hint in brackets, so empty inputs still appear in the
            // description.
            if (text.length() == 0 && view instanceof EditText && ((EditText) view).getHint() != null) {
                text = "[" + ((EditText) view).getHint() + "]";
            }
            if (text.length() > 0) {
                // Buttons are TextViews too, shown in angle brackets, and other texts in quotes.
                sb.append(view instanceof Button ? " <" + text + ">" : " \"" + text + "\"");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }

    private void record() {
        String screen = describe();
        // Only changes are added, so a screen that stays for many steps appears once.
        if (!screen.equals(lastScreen)) {
            lastScreen = screen;
            screens.add(screen);
            if (print) {
                System.out.println("SCREEN " + screen);
            }
        }
    }
}
