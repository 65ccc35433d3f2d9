/*
 * Drives the app under Robolectric with a paused main looper, keeping its own stack of activity
 * controllers in place of the system's tasks: starts seen on the application become new
 * controllers, finished ones are torn down, and other apps' screens are only printed. The looper
 * clock moves only while settle or waitFor advance it.
 */
package launcher;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way the device, the system and the person would: puts the stand-in USB drive in
 * place (the folder named by -Dusb.drive, default stubs/host/usbdrive), starts RootActivity as the
 * home screen does, and then runs commands, one a line, from the file named by -Dlauncher.commands
 * (or standard input when that is "-" or unset), printing what the screen shows after each:
 *
 *   tap TEXT|ID        click the view with that id name or text (or its clickable parent, or its list row;
 *                      on a text link, follow the link)
 *   scroll [up]        swipe the screen's scrolling list or page down (or up)
 *   type ID TEXT       put TEXT into the edit field ID
 *   select ID N        choose entry N of the spinner ID
 *   back               the back key (it leaves the store's purchase screen when that is open)
 *   drawer TITLE       open the drawer item with that title
 *   attach [FS] / detach  plug the stand-in USB drive in (its file system FS, e.g. exfat, from then on;
 *                      default -Dusb.fs or ntfs) / pull it out (while the file manager is in front;
 *                      the plug-in then comes back to the front, with USB_DEVICE_ATTACHED for an attach)
 *   pick PATH          pick a drive document (e.g. usb1/readme.txt) in the document picker the app opened
 *   signin [cancel]    sign in with the device's Google account on the sign-in screen the app opened (or back out)
 *   restart            close the app (its screens go) and start it again from the home screen
 *   wait MS            let MS milliseconds pass
 *   show               print the screen again
 *   quit
 *
 * Not a test: its name is outside surefire's default includes; run it with -Dtest=Launcher.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class Launcher {
    private final PrintStream out = System.out;
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private UsbDrive drive;
    /** The app's launcher activity, named here so this class builds before the app's classes do. */
    private static final String ROOT = "com.torvibex.tcplugins_ntfs_rp.RootActivity";
    private Class<? extends Activity> rootClass;

    /** Set when the app ends its own process (RootActivity does after "unmount all"). */
    private static volatile boolean processEnded;

    @Test
    @SuppressWarnings("removal")
    public void run() throws Exception {
        // the app ends its process with System.exit after unmounting all; here that ends the run instead
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                processEnded = true;
                throw new SecurityException("the app ended its process");
            }
        });
        try {
            runCommands();
        } finally {
            System.setSecurityManager(null);
        }
    }

    private void runCommands() throws Exception {
        String commands = System.getProperty("launcher.commands", "-");
        try (BufferedReader in = "-".equals(commands)
                ? new BufferedReader(new InputStreamReader(System.in))
                : new BufferedReader(new FileReader(commands))) {
            // the device's shared storage, which Environment.isExternalStorageManager looks at
            ShadowEnvironment.addExternalDir("sdcard");
            // the servers the app talks to, on 127.0.0.1: news, and the licence server (which refuses)
            newsserver.NewsServer.start();
            licenseserver.LicenseServer.start();
            // the device's document picker, so the storage access framework is on
            DocumentsUi.install(RuntimeEnvironment.getApplication());
            // the device's browser and mail app, so the app's text links are live
            installApp("com.android.browser", Intent.ACTION_VIEW, "http");
            installApp("com.android.email", Intent.ACTION_SENDTO, "mailto");
            drive = new UsbDrive(RuntimeEnvironment.getApplication(), System.getProperty("usb.drive", "stubs/host/usbdrive"));
            // a disk image in the app's data folder for test mode's image list (the driver stand-in serves
            // an image's contents from the drive folder)
            java.io.File image = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "disk.img");
            if (!image.exists() && !image.createNewFile()) throw new java.io.IOException("cannot create " + image);
            rootClass = Class.forName(ROOT).asSubclass(Activity.class);
            launch();
            settle();
            print("start");
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                if (line.equals("quit")) break;
                out.println("> " + line);
                try {
                    run(line);
                } catch (RuntimeException e) {
                    out.println("! " + e);
                }
                settle();
                print(line);
                if (stack.isEmpty() || processEnded) {
                    out.println(processEnded ? "(the app has ended its process)" : "(the app has closed)");
                    break;
                }
            }
        }
    }

    private void run(String line) throws Exception {
        String[] parts = line.split("\\s+", 2);
        String cmd = parts[0];
        String arg = parts.length > 1 ? parts[1] : "";
        switch (cmd) {
            case "tap": tap(arg); break;
            case "type": {
                String[] a = arg.split("\\s+", 2);
                View v = find(a[0]);
                if (!(v instanceof EditText)) throw new IllegalArgumentException("no edit field " + a[0]);
                ((EditText) v).setText(a.length > 1 ? a[1] : "");
                break;
            }
            case "select": {
                String[] a = arg.split("\\s+", 2);
                View v = find(a[0]);
                if (!(v instanceof Spinner)) throw new IllegalArgumentException("no spinner " + a[0]);
                ((Spinner) v).setSelection(Integer.parseInt(a[1]));
                break;
            }
            case "back": back(); break;
            case "drawer": drawer(arg); break;
            case "attach": {
                // the drive is plugged in while the file manager is in front; the system then brings
                // the plug-in up with USB_DEVICE_ATTACHED
                if (!arg.isEmpty()) System.setProperty("usb.fs", arg);
                toBackground();
                deliverToRoot(drive.attach(null));
                toForeground();
                break;
            }
            case "detach": {
                // the drive is pulled out while the file manager is in front; then the person comes back
                toBackground();
                drive.detach();
                toForeground();
                break;
            }
            case "pick": pick(arg); break;
            case "signin": {
                // the sign-in screen's intent carries the device's account, which an OK result signs in
                ShadowActivity.IntentForResult request = request("sign-in screen");
                boolean ok = !arg.equals("cancel");
                // No sign-in screen runs: an OK result sends the request intent itself back as the
                // data.
                shadowOf(top()).receiveResult(request.intent, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, ok ? request.intent : null);
                break;
            }
            case "restart": {
                // the person closes the app from the recent apps, then taps its icon on the home screen
                while (!stack.isEmpty()) {
                    // Only the activities go: the app's static fields and singletons keep their
                    // values into the new launch, since the JVM and class loader stay the same.
                    stack.peek().get().finish();
                    stack.pop().close();
                }
                settle();
                launch();
                break;
            }
            case "scroll": scroll(arg.equals("up") ? -1 : 1); break;
            case "wait": waitFor(Long.parseLong(arg)); break;
            case "show": break;
            default: throw new IllegalArgumentException("unknown command " + cmd);
        }
    }

    // ---------------------------------------------------------------- activities

    /** The home screen starts the app. */
    private void launch() {
        start(rootClass, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), rootClass));
    }

    /** Another app of the device, answering ACTION on SCHEME (its screens are the system's part). */
    private static void installApp(String pkg, String action, String scheme) {
        android.content.ComponentName app = new android.content.ComponentName(pkg, pkg + ".Main");
        android.content.IntentFilter filter = new android.content.IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    private <T extends Activity> void start(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent);
        if (!stack.isEmpty()) stack.peek().pause();
        stack.push(c);
        c.setup();
    }

    /** The system hands USB_DEVICE_ATTACHED to RootActivity (singleTask): onNewIntent when it runs, else a new start. */
    private void deliverToRoot(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), rootClass);
        // Activities above a running root stay on the stack and in front, while a real singleTask
        // launch clears them from the task before onNewIntent.
        for (ActivityController<? extends Activity> c : stack) {
            if (rootClass.isInstance(c.get()) && !c.get().isFinishing()) {
                c.newIntent(intent);
                return;
            }
        }
        start(rootClass, intent);
    }

    /** Another app (the file manager) comes to the front. */
    private void toBackground() throws InterruptedException {
        if (!stack.isEmpty()) stack.peek().pause().stop();
        settle();
    }

    /** The plug-in comes back to the front. */
    private void toForeground() {
        if (!stack.isEmpty()) stack.peek().restart().resume();
    }

    private Activity top() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /** Runs the main looper (and lets background work finish) until nothing is left, following activity starts and finishes. */
    private void settle() throws InterruptedException {
        // Each round moves the looper clock 20 ms and sleeps 5 ms; the loop ends once idle after
        // round 10, so a settle covers 240 to 4000 ms of looper time, and work due later waits for
        // the next command.
        for (int round = 0; round < 200; round++) {
            idleFor(20);
            boolean changed = followActivities();
            Thread.sleep(5);
            if (processEnded || (!changed && shadowOf(Looper.getMainLooper()).isIdle() && round > 10)) break;
        }
    }

    /** Lets MS milliseconds pass, on the clock and for the app's own threads. */
    private void waitFor(long ms) throws InterruptedException {
        // Time goes in 20 ms steps, so MS rounds up: wait 50 runs three steps, which is 60 ms of
        // looper time.
        for (long passed = 0; passed < ms; passed += 20) {
            Thread.sleep(20);
            idleFor(20);
            followActivities();
        }
    }

    private void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @SuppressWarnings("unchecked")
    private boolean followActivities() {
        boolean changed = false;
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            changed = true;
            String cls = next.getComponent() != null ? next.getComponent().getClassName() : null;
            Class<? extends Activity> activityClass = null;
            // Only classes of the app's own package are started; a start for another app, or one
            // without a component such as a link's ACTION_VIEW, is printed and opens nothing.
            if (cls != null && cls.startsWith(RuntimeEnvironment.getApplication().getPackageName())) {
                try {
                    activityClass = (Class<? extends Activity>) Class.forName(cls);
                } catch (ClassNotFoundException ignored) {
                }
            }
            if (activityClass != null) {
                Activity current = top();
                // Only NEW_TASK and whether the root is on top decide between onNewIntent and a
                // new instance; launch modes and flags such as CLEAR_TOP are not applied.
                if (current != null && activityClass.isInstance(current)
                        && (next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) == 0
                        && rootClass.equals(activityClass) && !current.isFinishing()) {
                    stack.peek().newIntent(next);
                } else {
                    start(activityClass, next);
                }
            } else {
                out.println("  [system] started " + next);
            }
        }
        // finished activities leave the stack; the one below comes back
        while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
            ActivityController<? extends Activity> done = stack.pop();
            done.pause().stop().destroy();
            changed = true;
            if (!stack.isEmpty()) stack.peek().restart().resume();
        }
        // a finished activity under the top one goes too
        List<ActivityController<? extends Activity>> keep = new ArrayList<>();
        for (ActivityController<? extends Activity> c : stack) {
            if (c.get().isFinishing() && c != stack.peek()) {
                c.stop().destroy();
                changed = true;
            } else {
                keep.add(c);
            }
        }
        if (keep.size() != stack.size()) {
            stack.clear();
            for (int i = keep.size() - 1; i >= 0; i--) stack.push(keep.get(i));
        }
        return changed;
    }

    // ---------------------------------------------------------------- commands

    private void tap(String what) {
        View v = find(what);
        if (v == null) throw new IllegalArgumentException("nothing to tap: " + what);
        if (v instanceof com.github.clans.fab.FloatingActionMenu) {
            // a tap on the floating menu's round button opens or closes it
            ((com.github.clans.fab.FloatingActionMenu) v).toggle(false);
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText() instanceof Spanned) {
            Spanned text = (Spanned) ((TextView) v).getText();
            ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
            if (links.length > 0) {
                touch((TextView) v, (text.getSpanStart(links[0]) + text.getSpanEnd(links[0])) / 2);
                return;
            }
        }
        View target = v;
        // up to the clickable view, or to the list row
        while (target != null && !target.isClickable() && !(target.getParent() instanceof AdapterView)) {
            target = target.getParent() instanceof View ? (View) target.getParent() : null;
        }
        if (target == null) target = v;
        if (!target.isEnabled()) throw new IllegalArgumentException(what + " is disabled");
        if (target.getParent() instanceof AdapterView && !(target instanceof Checkable && target.isClickable())) {
            AdapterView<?> list = (AdapterView<?>) target.getParent();
            int pos = list.getPositionForView(target);
            list.performItemClick(target, pos, list.getItemIdAtPosition(pos));
        } else {
            target.performClick();
        }
    }

    /** A finger's tap on the text at offset (a link there is followed as its movement method does). */
    private static void touch(TextView view, int offset) {
        android.text.Layout layout = view.getLayout();
        int line = layout.getLineForOffset(offset);
        float x = layout.getPrimaryHorizontal(offset) + view.getTotalPaddingLeft() - view.getScrollX();
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + view.getTotalPaddingTop() - view.getScrollY();
        long now = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A swipe over the first list or page on screen that can move that way (1 down, -1 up). */
    private void scroll(int direction) {
        for (View root : roots()) {
            View v = first(root, view -> view.canScrollVertically(direction));
            if (v == null) continue;
            // The view jumps by three quarters of its height at once, with no fling: a list 800 px
            // high moves 600 px.
            int by = direction * v.getHeight() * 3 / 4;
            if (v instanceof AbsListView) ((AbsListView) v).scrollListBy(by);
            else v.scrollBy(0, by);
            return;
        }
        throw new IllegalArgumentException("nothing to scroll");
    }

    /** The screen the app opened for a result, as the person sees it. */
    private ShadowActivity.IntentForResult request(String what) {
        ShadowActivity.IntentForResult request = shadowOf(top()).getNextStartedActivityForResult();
        if (request == null) throw new IllegalArgumentException("no " + what + " is open");
        return request;
    }

    /** The person picks a drive document in the document picker the app opened: "pick usb1/readme.txt". */
    private void pick(String path) {
        Activity a = top();
        ShadowActivity.IntentForResult request = request("document picker");
        String authority = a.getString(a.getResources().getIdentifier("providerAuthority", "string", a.getPackageName()));
        // Only the document URI comes back, with no picker screen shown and none of the URI
        // permission flags a real picker adds to its result.
        Intent result = new Intent().setData(android.provider.DocumentsContract.buildDocumentUri(authority, "USB/" + path));
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, result);
    }

    private void back() {
        // the store's purchase screen, when one is open, is what the person leaves
        if (com.android.billingclient.api.StandInStore.leavePurchaseScreen()) return;
        Dialog dialog = topDialog();
        if (dialog != null) {
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        } else {
            top().onBackPressed();
        }
    }

    private void drawer(String title) {
        Activity a = top();
        NavigationView nav = find(a.getWindow().getDecorView(), NavigationView.class);
        if (nav == null) throw new IllegalArgumentException("no drawer on " + a.getClass().getSimpleName());
        Menu menu = nav.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible() && title.equalsIgnoreCase(String.valueOf(item.getTitle()))) {
                menu.performIdentifierAction(item.getItemId(), 0);
                return;
            }
        }
        throw new IllegalArgumentException("no drawer item " + title);
    }

    // ---------------------------------------------------------------- finding views

    /** Windows on screen, top first: dialogs, then the activity. */
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        Dialog dialog = topDialog();
        if (dialog != null && dialog.getWindow() != null) roots.add(dialog.getWindow().getDecorView());
        if (top() != null) roots.add(top().getWindow().getDecorView());
        return roots;
    }

    private Dialog topDialog() {
        Activity a = top();
        if (a instanceof FragmentActivity) {
            List<Fragment> fragments = ((FragmentActivity) a).getSupportFragmentManager().getFragments();
            // the one shown last is on top
            for (int i = fragments.size() - 1; i >= 0; i--) {
                Fragment f = fragments.get(i);
                if (f instanceof DialogFragment && f.isAdded() && ((DialogFragment) f).getDialog() != null
                        && ((DialogFragment) f).getDialog().isShowing()) {
                    return ((DialogFragment) f).getDialog();
                }
            }
        }
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest != null && latest.isShowing() ? latest : null;
    }

    private View find(String what) {
        for (View root : roots()) {
            View v = first(root, view -> what.equals(idName(view)));
            if (v != null) return v;
        }
        for (boolean exact : new boolean[] {true, false}) {
            for (View root : roots()) {
                View v = findByText(root, what, exact);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** The first view on screen that matches, top to bottom. */
    private static View first(View v, java.util.function.Predicate<View> match) {
        if (!shown(v)) return null;
        if (match.test(v)) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = first(g.getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    private View findByText(View v, String text, boolean exact) {
        if (!shown(v)) return null;
        if (v instanceof TextView) {
            String t = String.valueOf(((TextView) v).getText()).trim();
            if (exact ? t.equalsIgnoreCase(text) : t.toLowerCase().contains(text.toLowerCase())) return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findByText(g.getChildAt(i), text, exact);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = find(g.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Shown and on the screen (not scrolled away, nor out of its window); a view not yet laid out counts. */
    private static boolean shown(View v) {
        // A view with zero width or height counts as shown here, though none of it is visible on a
        // device; overlap by other views is not checked.
        return v.getVisibility() == View.VISIBLE
                && (v.getWidth() == 0 || v.getHeight() == 0 || v.getGlobalVisibleRect(new android.graphics.Rect()));
    }

    private static String idName(View v) {
        // ids the app sets in code (not resources) have no name
        if (v.getId() == View.NO_ID || (v.getId() & 0xff000000) == 0) return null;
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- printing

    private final java.util.Set<String> notified = new java.util.HashSet<>();

    /** Notifications that appeared since the last look, as the status bar shows them. */
    private void printNotifications() {
        android.app.NotificationManager manager = (android.app.NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        java.util.Set<String> now = new java.util.HashSet<>();
        for (android.app.Notification n : shadowOf(manager).getAllNotifications()) {
            CharSequence text = n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT);
            String line = n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE) + (text != null ? " — " + text : "");
            now.add(line);
            if (!notified.contains(line)) out.println("  [notification] " + line);
        }
        // Lines are compared as text, so two notifications with the same title and text print
        // once, and one that goes and comes back prints again.
        notified.clear();
        notified.addAll(now);
    }

    private int toastsSeen = 0;

    private void print(String after) {
        printNotifications();
        if (org.robolectric.shadows.ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = org.robolectric.shadows.ShadowToast.shownToastCount();
            // Only the latest toast is printed, however many were shown since: two toasts during
            // one command print just the second.
            out.println("  [toast] " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        }
        Activity a = top();
        if (a == null) return;
        out.println("== " + a.getClass().getSimpleName() + " \"" + a.getTitle() + "\"");
        Dialog dialog = topDialog();
        if (dialog != null && dialog.getWindow() != null) {
            out.println("  -- dialog");
            dump(dialog.getWindow().getDecorView(), "    ");
            out.println("  -- under it");
        }
        dump(a.getWindow().getDecorView(), "  ");
        out.flush();
    }

    private void dump(View v, String indent) {
        if (!shown(v)) return;
        String id = idName(v);
        String text = null;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) text = t.toString().replace('\n', ' ');
            else if (v instanceof EditText && ((EditText) v).getHint() != null) text = "(" + ((EditText) v).getHint() + ")";
        }
        if (v instanceof android.widget.CompoundButton || v instanceof android.widget.CheckedTextView) {
            text = (((Checkable) v).isChecked() ? "[x] " : "[ ] ") + (text == null ? "" : text);
        }
        if (text != null && !v.isEnabled()) text = text + " (disabled)";
        if (v instanceof Spinner && ((Spinner) v).getSelectedItem() != null) {
            text = "<" + ((Spinner) v).getSelectedItem() + ">";
        }
        if (v instanceof com.github.clans.fab.FloatingActionMenu) {
            text = ((com.github.clans.fab.FloatingActionMenu) v).isOpened() ? "(menu, open)" : "(menu)";
        }
        // Only pages given by loadDataWithBaseURL are printed; a page loaded from a URL shows no
        // text.
        if (v instanceof android.webkit.WebView && shadowOf((android.webkit.WebView) v).getLastLoadDataWithBaseURL() != null) {
            // the page as the person reads it
            String html = shadowOf((android.webkit.WebView) v).getLastLoadDataWithBaseURL().data;
            text = android.text.Html.fromHtml(html, 0).toString().trim().replace('\n', ' ');
        }
        if (text != null || (id != null && !(v instanceof ViewGroup) && !isLibraryId(id))) {
            out.println(indent + (id != null ? id : "-") + ": " + (text != null ? text : ""));
        }
        if (v instanceof ViewGroup && !(v instanceof Spinner)) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent);
        }
    }

    private static boolean isLibraryId(String id) {
        return id.startsWith("action_") || id.startsWith("design_") || id.startsWith("mtrl_") || id.equals("content")
                || id.startsWith("decor_") || id.equals("statusBarBackground") || id.equals("navigationBarBackground");
    }
}
