/*
 * Stand-in for the Android device and its system side while the app runs under Robolectric: it
 * launches the app's activities as Android would (and hands results back), keeps the main looper
 * running in step with real time, prints intents meant for other apps, and carries out a person's
 * commands (tap, type, check, back, the soft keyboard, screen, page calls, fetches from the app's
 * local resource server).
 */
package standin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

/**
 * Console creates one Host, calls start, then calls exec for each line, and every command ends in
 * pump. pump's activities step turns what the app started or finished into stack changes, so
 * launches and results happen only while the looper is pumped. Waits on other threads, such as
 * page calls and fetches, pump instead of blocking, because the app's main-looper work must keep
 * running for them to finish.
 */
public class Host {
    public static PrintStream out = System.out;

    /** One launched activity, with who started it and for which request code (-1: no result). */
    static final class Entry {
        final ActivityController<? extends Activity> controller;
        final Activity caller;
        final int requestCode;

        Entry(ActivityController<? extends Activity> controller, Activity caller, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.requestCode = requestCode;
        }
    }

    /**
     * The soft keyboard: while up it covers the bottom `height` px of the windows' visible frame, as
     * layouts see it (Robolectric's windows have none).
     */
    @Implements(ViewGroup.class)
    public static class Keyboard extends ShadowViewGroup {
        static int height;

        @Implementation
        protected void getWindowVisibleDisplayFrame(Rect frame) {
            super.getWindowVisibleDisplayFrame(frame);
            frame.bottom -= height;
        }
    }

    public final List<Entry> stack = new ArrayList<>();
    public boolean closed = false;
    private Handler bridgeHandler;

    public static void print(String line) {
        out.println(line);
        out.flush();
    }

    /** Starts the launcher activity from the manifest, as tapping the app's icon would. */
    public Activity start() {
        Application app = RuntimeEnvironment.getApplication();
        // a device has its own android_id; the emulated one has none until it is given one
        if (android.provider.Settings.Secure.getString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID) == null) {
            android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "5f1c2e3d4a6b7c80");
            // a device answers the System table's "android_id" from the Secure one
            android.provider.Settings.System.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "5f1c2e3d4a6b7c80");
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        launch(launch, null, -1);
        pump(100);
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** Runs the main looper for about ms of real time, moving the clock along with it. */
    public void pump(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            step();
            activities();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end && !closed);
    }

    private static long lastStep = System.nanoTime() / 1000000;

    /**
     * Moves the clock as far as real time went and runs what is due, at most a bounded number of
     * tasks: the game activity's insets listener asks for insets again each time it runs, which a
     * device spreads over frames but would keep an unbounded idle() busy for ever.
     */
    private static void step() {
        ShadowPausedLooper looper = Shadow.extract(Looper.getMainLooper());
        // the clock keeps pace with real time, 1 to 100 ms a step
        long real = System.nanoTime() / 1000000;
        long until = SystemClock.uptimeMillis() + Math.max(1, Math.min(100, real - lastStep));
        lastStep = real;
        // runOneTask moves the clock to the task's time: only tasks due by then, so a frame
        // scheduled ahead of a standing sync barrier cannot carry the clock away
        for (int i = 0; i < 1000; i++) {
            long next = looper.getNextScheduledTaskTime().toMillis();
            if (next == 0 || next > until) {
                break;
            }
            looper.runOneTask();
        }
        long now = SystemClock.uptimeMillis();
        if (now < until) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(until - now));
        }
    }

    private void launch(Intent intent, Activity caller, int requestCode) {
        if (caller != null) {
            stack.get(stack.size() - 1).controller.pause();
        }
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
            if (stack.isEmpty()) {
                c.setup();
            } else {
                // setup() without visible()'s unbounded idle(), which the game activity's insets
                // listener can keep busy for ever: the window is shown as visible() shows it
                Activity a = c.create().start().postCreate(null).resume().get();
                a.getWindow().getAttributes().type = android.view.WindowManager.LayoutParams.TYPE_BASE_APPLICATION;
                Field decor = Activity.class.getDeclaredField("mDecor");
                decor.setAccessible(true);
                decor.set(a, a.getWindow().getDecorView());
                Method visible = Activity.class.getDeclaredMethod("makeVisible");
                visible.setAccessible(true);
                visible.invoke(a);
                c.topActivityResumed(true);
            }
            stack.add(new Entry(c, caller, requestCode));
            print("[host] started " + cls.getName());
        } catch (ReflectiveOperationException e) {
            print("[host] no activity " + intent.getComponent());
        }
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP with an instance of the class in the stack: that instance and all
     * above it close (their callers get RESULT_CANCELED) and the new one starts on the activity
     * beneath, its caller. Otherwise the caller is the top activity.
     */
    private Activity clearTop(Intent intent, Activity top) {
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) == 0) {
            return top;
        }
        for (int k = 0; k < stack.size(); k++) {
            if (stack.get(k).controller.get().getClass().getName().equals(intent.getComponent().getClassName())) {
                while (stack.size() > k) {
                    Entry e = stack.remove(stack.size() - 1);
                    e.controller.pause().stop().destroy();
                    print("[host] finished " + e.controller.get().getClass().getName());
                    if (e.requestCode >= 0 && e.caller != null && !e.caller.isDestroyed()) {
                        shadowOf(e.caller).callOnActivityResult(e.requestCode, Activity.RESULT_CANCELED, null);
                    }
                }
                return top();
            }
        }
        return top;
    }

    /** Launches what the app started and closes what it finished. */
    private void activities() {
        Activity top = top();
        if (top == null) {
            return;
        }
        ShadowActivity shadow = shadowOf(top);
        ShadowActivity.IntentForResult next;
        while ((next = shadow.getNextStartedActivityForResult()) != null) {
            shadow.getNextStartedActivity();
            ComponentName component = next.intent.getComponent();
            // An intent with no component is not resolved against the manifest here, unlike
            // Android, which would match an implicit intent to an activity; it is only printed,
            // like an intent for another app.
            if (component != null && component.getPackageName().equals(top.getPackageName())) {
                launch(next.intent, clearTop(next.intent, top), next.requestCode);
                return;
            }
            // Android would start the other app's activity. Here the intent is only printed, and
            // the app stays on top without being paused.
            print("[intent] " + next.intent + (next.intent.getData() != null ? " " + next.intent.getData() : ""));
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry entry = stack.get(i);
            Activity activity = entry.controller.get();
            if (!activity.isFinishing()) {
                continue;
            }
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            entry.controller.pause().stop().destroy();
            print("[host] finished " + activity.getClass().getName());
            if (stack.isEmpty()) {
                closed = true;
                print("[host] app closed");
                return;
            }
            if (entry.requestCode >= 0 && entry.caller != null) {
                ShadowActivity s = shadowOf(activity);
                shadowOf(entry.caller).callOnActivityResult(entry.requestCode, s.getResultCode(), s.getResultIntent());
            }
            if (wasTop) {
                stack.get(stack.size() - 1).controller.resume();
            }
        }
    }

    /** Carries out one typed command; returns false on quit. */
    public boolean exec(String line) throws Exception {
        String[] w = line.trim().split("\\s+", 2);
        String arg = w.length > 1 ? w[1].trim() : "";
        switch (w[0]) {
            case "":
                return true;
            case "quit":
                return false;
            case "wait":
                pump(Long.parseLong(arg));
                return true;
            case "call": {
                String[] p = arg.split("\\s+", 3);
                pageCall(p[0], p[1], p.length > 2 ? p[2] : "[]");
                break;
            }
            case "tap": {
                View v = find(arg);
                // a text in a list row that takes no taps of its own: the touch goes to the row
                while (v != null && !v.isClickable() && v.getParent() instanceof ViewGroup
                        && !(v.getParent() instanceof AdapterView)) {
                    v = (View) v.getParent();
                }
                if (v == null) {
                    print("[host] nothing to tap: " + arg);
                } else if (v.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) v.getParent();
                    int pos = list.getPositionForView(v);
                    list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
                } else {
                    // performClick runs the click listener directly. Unlike a touch on a device,
                    // no touch events are dispatched, so touch listeners and pressed states never
                    // see the tap.
                    v.performClick();
                }
                break;
            }
            case "type": {
                String[] p = arg.split("\\s+", 2);
                View v = find(p[0]);
                // The view's whole text is replaced at once, unlike typing on a device's keyboard,
                // which inserts at the cursor through the input method one edit at a time.
                if (v instanceof TextView) {
                    ((TextView) v).setText(p.length > 1 ? p[1] : "");
                } else {
                    print("[host] nothing to type in: " + p[0]);
                }
                break;
            }
            case "check": {
                View v = find(arg);
                if (v instanceof CompoundButton) {
                    v.performClick();
                } else {
                    print("[host] nothing to check: " + arg);
                }
                break;
            }
            case "back":
                back();
                break;
            case "home": {
                // the home key: the app goes to the background for arg ms (default 1000), then is brought back
                ActivityController<? extends Activity> c = stack.get(stack.size() - 1).controller;
                c.pause().stop();
                pump(arg.isEmpty() ? 1000 : Long.parseLong(arg));
                c.restart().resume();
                break;
            }
            case "keyboard":
                // the soft keyboard opens arg px high (0 closes it) and the windows lay out again
                Keyboard.height = Integer.parseInt(arg);
                for (View root : roots()) {
                    root.requestLayout();
                }
                break;
            case "screen":
                screen();
                break;
            case "get":
                get(arg);
                break;
            default:
                print("[host] commands: call <class> <function> <json array> | tap <id|text> | type <id> <text> | check <id> | back | home [ms] | keyboard <px> | screen | get <path> [bytes=from-] | wait <ms> | quit");
        }
        pump(50);
        return !closed;
    }

    /** The thread a browser calls JavaScript interfaces on: one of its own, with a looper. */
    private Handler javaBridge() {
        if (bridgeHandler == null) {
            HandlerThread t = new HandlerThread("JavaBridge");
            t.setDaemon(true);
            t.start();
            bridgeHandler = new Handler(t.getLooper());
        }
        return bridgeHandler;
    }

    /** A page's call, on the browser's bridge thread. */
    private void pageCall(String target, String function, String json) throws Exception {
        for (int i = HostWebView.views.size() - 1; i >= 0; i--) {
            WebView view = HostWebView.views.get(i);
            Object bridge = shadowOf(view).getJavascriptInterface(target);
            Object[] args;
            String name = function;
            if (bridge == null) {
                bridge = shadowOf(view).getJavascriptInterface("javaBriage");
                args = new Object[] {target, function, json};
                name = "call";
            } else {
                JSONArray a = new JSONArray(json);
                args = new Object[a.length()];
                for (int k = 0; k < args.length; k++) {
                    args[k] = a.getString(k);
                }
            }
            if (bridge == null) {
                continue;
            }
            for (Method m : bridge.getClass().getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    Object b = bridge;
                    AtomicBoolean done = new AtomicBoolean();
                    javaBridge().post(() -> {
                        try {
                            m.invoke(b, args);
                        } catch (Exception e) {
                            print("[host] page call failed: " + e.getCause());
                        }
                        done.set(true);
                    });
                    while (!done.get()) {
                        pump(10);
                    }
                    return;
                }
            }
        }
        print("[host] no page interface for " + target + "." + function);
    }

    private void back() {
        for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
            Dialog d = ShadowDialog.getShownDialogs().get(i);
            if (d.isShowing()) {
                d.onBackPressed();
                return;
            }
        }
        Activity a = top();
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Window roots, bottom first: activities, dialogs, popups, floating views. */
    public List<View> roots() {
        Context app = RuntimeEnvironment.getApplication();
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return new ArrayList<>(wm.getViews());
    }

    public static String idName(View v) {
        if (v.getId() == View.NO_ID) {
            return "";
        }
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Resources.NotFoundException e) {
            return "";
        }
    }

    /** The topmost shown view whose id name, text or description is key. */
    public View find(String key) {
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = find(roots.get(i), key);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    private View find(View v, String key) {
        if (!v.isShown()) {
            return null;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                View found = find(g.getChildAt(i), key);
                if (found != null) {
                    return found;
                }
            }
        }
        boolean text = v instanceof TextView && key.equals(String.valueOf(((TextView) v).getText()));
        return key.equals(idName(v)) || text || key.equals(String.valueOf(v.getContentDescription())) ? v : null;
    }

    private void screen() {
        StringBuilder names = new StringBuilder();
        for (Entry e : stack) {
            names.append(names.length() > 0 ? " > " : "").append(e.controller.get().getClass().getName());
        }
        print("activity: " + names);
        if (top() instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) top()).getSupportFragmentManager().getFragments()) {
                print("fragment: " + f.getClass().getName() + (f.isVisible() ? "" : " (hidden)"));
            }
        }
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                print("dialog: " + d.getClass().getName());
            }
        }
        for (View root : roots()) {
            if (root.isShown()) {
                print("window: " + root.getClass().getSimpleName());
                views(root, "  ");
            }
        }
        print("toast: " + toast());
    }

    /** The latest toast's text; for a toast with a view of its own, the texts in that view. */
    public static String toast() {
        String text = ShadowToast.getTextOfLatestToast();
        android.widget.Toast t = ShadowToast.getLatestToast();
        if (text != null || t == null || t.getView() == null) {
            return text;
        }
        StringBuilder s = new StringBuilder();
        texts(t.getView(), s);
        return s.toString();
    }

    private static void texts(View v, StringBuilder s) {
        if (v instanceof TextView) {
            s.append(s.length() > 0 ? " " : "").append(((TextView) v).getText());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), s);
            }
        }
    }

    private void views(View v, String indent) {
        if (!v.isShown()) {
            return;
        }
        String id = idName(v);
        String text = v instanceof TextView ? String.valueOf(((TextView) v).getText()) : "";
        if (v instanceof WebView) {
            String url = shadowOf((WebView) v).getLastLoadedUrl();
            if (url == null && shadowOf((WebView) v).getLastLoadDataWithBaseURL() != null) {
                url = shadowOf((WebView) v).getLastLoadDataWithBaseURL().baseUrl;
            }
            text = "url=" + url;
        }
        if (v.getContentDescription() != null) {
            text += " [" + v.getContentDescription() + "]";
        }
        boolean listed = id.length() > 0 || text.length() > 0;
        if (listed) {
            print(indent + v.getClass().getSimpleName() + (id.length() > 0 ? " #" + id : "") + (text.length() > 0 ? " \"" + text + "\"" : ""));
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                views(g.getChildAt(i), listed ? indent + "  " : indent);
            }
        }
    }

    /** What the local resource server answered. */
    public static final class Fetched {
        public int code;
        public final java.util.Map<String, String> headers = new java.util.TreeMap<>();
        public byte[] body = new byte[0];
        public String error;
    }

    /**
     * Fetches path from the app's local resource server as the WebView would, with a Range header
     * when range (e.g. "bytes=10-") is not null.
     */
    public Fetched get(String path, String range) throws Exception {
        Class<?> engine = Class.forName("engine.WebviewEngine");
        Method instance = engine.getDeclaredMethod("getInstance");
        Field f = engine.getDeclaredField("mFileServer");
        instance.setAccessible(true);
        f.setAccessible(true);
        Object server = f.get(instance.invoke(null));
        Fetched result = new Fetched();
        if (server == null) {
            result.error = "the local resource server is not running";
            return result;
        }
        String base = (String) server.getClass().getMethod("getServerUrl").invoke(server);
        Thread t = new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
                if (range != null) {
                    c.setRequestProperty("Range", range);
                }
                result.code = c.getResponseCode();
                c.getHeaderFields().forEach((k, v) -> {
                    if (k != null) {
                        result.headers.put(k.toLowerCase(), String.join(", ", v));
                    }
                });
                try (InputStream in = result.code < 400 ? c.getInputStream() : c.getErrorStream()) {
                    result.body = in == null ? new byte[0] : in.readAllBytes();
                }
            } catch (Exception e) {
                result.error = e.toString();
            }
        });
        t.start();
        while (t.isAlive()) {
            pump(10);
        }
        return result;
    }

    private void get(String arg) throws Exception {
        String[] p = arg.split("\\s+", 2);
        Fetched r = get(p[0], p.length > 1 ? p[1] : null);
        if (r.error != null) {
            print("GET " + p[0] + " failed: " + r.error);
            return;
        }
        StringBuilder s = new StringBuilder("GET " + arg + " -> " + r.code);
        r.headers.forEach((k, v) -> s.append("\n  ").append(k).append(": ").append(v));
        print(s.append("\n  length ").append(r.body.length).toString());
    }
}
