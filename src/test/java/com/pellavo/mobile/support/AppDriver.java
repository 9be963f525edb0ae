/*
 * Keeps its own back stack of Robolectric activity controllers and drives the app through it.
 * Every public entry point ends in settle(), which repeats step() until no activity has been
 * opened or finished for a quiet period. Each step moves the main looper's clock on by the real
 * time that passed, draws the top window, opens pending starts through drainStarts() and open(),
 * and tears down finishing activities. drainStarts() and open() call each other, so a chain of
 * starts is opened depth first. The static helpers (texts, tap, longPress, lastToast) work on any
 * activity and use none of the driver's state.
 */
package com.pellavo.mobile.support;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pellavo.mobile.service.DownloadService;
import com.pellavo.mobile.util.ActivityHolder;
import com.pellavo.stub.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric as the system would: the stub server is up, the user grants the
 * permissions the manifest asks for, DownloadService is there to bind, every activity that an
 * activity starts is created on top of it, and a result goes back to the one that asked for it.
 */
public class AppDriver {
    /**
     * One back-stack record: the controller that drives the activity's lifecycle, and the activity
     * and intent it was started with. When the activity finishes, its result can then be handed to
     * the requester. The requester is null when the activity was opened with a plain start or as
     * the first screen.
     */
    private static class Entry {
        final ActivityController<? extends Activity> controller;
        final Activity requester;
        final int requestCode;
        final Intent intent;

        Entry(ActivityController<? extends Activity> controller, Activity requester, int requestCode, Intent intent) {
            this.controller = controller;
            this.requester = requester;
            this.requestCode = requestCode;
            this.intent = intent;
        }
    }

    private final Application app;
    /**
     * The back stack, bottom first; the last entry is the running activity that top() returns.
     * Entries are only removed in step(), once their activity is finishing.
     */
    private final List<Entry> stack = new ArrayList<>();
    /**
     * Every activity ever created, in creation order. Unlike stack, nothing is ever removed, so
     * finished activities stay listed.
     */
    private final List<Activity> started = new ArrayList<>();
    /**
     * Built on the first call to service() and reused after that, so each driver creates
     * DownloadService once.
     */
    private ServiceController<DownloadService> service;

    public AppDriver() throws Exception {
        // startOnce returns at once when the server already runs in this JVM, so every driver can
        // call it safely in its constructor.
        StubServer.startOnce();
        // a new process: no main screen from an earlier test is left in the app's static holder
        ActivityHolder.clearEnfiActivity();
        app = RuntimeEnvironment.getApplication();
        // the device's storage is the disk it runs on: the same total, free and usable bytes
        java.io.File disk = new java.io.File(System.getProperty("java.io.tmpdir"));
        ShadowStatFs.registerStats("/", blocks(disk.getTotalSpace()), blocks(disk.getFreeSpace()), blocks(disk.getUsableSpace()));
        // each driver is a device of its own, so the server sees a new temporary account
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID,
                java.util.UUID.randomUUID().toString().replace("-", "").substring(0, 16));
        // Every permission the manifest requests is granted up front, so no runtime permission
        // check fails during a test.
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
    }

    /**
     * Converts bytes to whole StatFs blocks, rounding down and capping at Integer.MAX_VALUE
     * because registerStats takes ints. With blocks of 4096 bytes, 536870912000 bytes gives
     * 131072000 blocks, and any disk above about 8 TiB is clipped to the cap.
     */
    private static int blocks(long bytes) {
        return (int) Math.min(Integer.MAX_VALUE, bytes / ShadowStatFs.BLOCK_SIZE);
    }

    public Application app() {
        return app;
    }

    /**
     * Creates DownloadService lazily and registers its binder for the service's component name. A
     * later bindService from the app for that component is then connected to this one instance.
     */
    public DownloadService service() {
        if (service == null) {
            service = Robolectric.buildService(DownloadService.class).create();
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, DownloadService.class), service.get().onBind(new Intent()));
        }
        return service.get();
    }

    /** The launcher's intent, or the deep link when one is given. */
    public Intent launchIntent(String uri) {
        // A null or empty uri gives the launcher intent. Anything else becomes a VIEW intent that
        // is limited to this package, so it can only resolve to the app's own activities.
        if (uri != null && !uri.isEmpty()) {
            return new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(uri)).setPackage(app.getPackageName());
        }
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /**
     * The service is bound before the first activity is created, so an activity that binds in
     * onCreate finds it. The result is whatever is on top once things are quiet: a later screen
     * the first one opened, or null if everything finished.
     */
    public Activity start(Intent intent) {
        service();
        open(intent, null, -1);
        return settle();
    }

    /**
     * Turns an intent into a running activity on top of the stack. An explicit component name wins
     * over resolution, and the class is loaded by that name. The new entry is pushed before
     * setup(), so the starts the activity makes while it is created are read from it by
     * drainStarts().
     */
    private void open(Intent intent, Activity requester, int requestCode) {
        ResolveInfo resolved = app.getPackageManager().resolveActivity(intent, 0);
        String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                : resolved != null ? resolved.activityInfo.name : null;
        if (name == null) {
            return; // nothing of this app answers it (the home screen, another app)
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
            // The covered activity is only paused, not stopped; step() resumes it when the
            // activity above it finishes.
            if (!stack.isEmpty()) {
                top().controller.pause();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
            stack.add(new Entry(controller, requester, requestCode, intent));
            // Recorded before setup(), so the list keeps creation order even when this activity
            // starts others while it is set up.
            started.add(controller.get());
            // setup() runs create, start, post-create and resume, then makes the window visible,
            // all before it returns.
            controller.setup();
            drainStarts();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Precondition: the stack is not empty. With no entries, the index is -1 and get() throws.
     */
    private Entry top() {
        return stack.get(stack.size() - 1);
    }

    /**
     * Lets the app run until it has been quiet for a while: the main looper is idled, background
     * work is waited for, started activities are created and finished ones hand back results.
     */
    public Activity settle() {
        // Waits for one second without an opened or finished activity, within the 20-second cap of
        // settle(long).
        return settle(1000);
    }

    /** As settle(), with how long the app must stay quiet (a click on a warm app needs less). */
    public Activity settle(long quietMs) {
        // Only opened and finished activities count as changes, so looper work alone never resets
        // the quiet timer. The 20-second deadline stops a chain of starts that never ends; at that
        // point the current top is returned as it is.
        long deadline = System.currentTimeMillis() + 20000;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < deadline) {
            boolean changed = step();
            if (changed) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > quietMs) {
                break;
            } else {
                // A real sleep, so background threads get wall time to finish their work; the next
                // idle() then moves the app's clock on by the same amount.
                sleep(50);
            }
        }
        return current();
    }

    /**
     * The wall time of the last idle(). It is set when the driver is built, so the first idle
     * catches up on all the time since construction.
     */
    private long lastStep = System.currentTimeMillis();

    /** Runs what the main looper has due, with the app's clock moved on by the time that really passed. */
    private void idle() {
        long now = System.currentTimeMillis();
        // idleFor moves the looper's clock on and runs every message due by then, so postDelayed
        // work fires after as much real time as passed. Math.max keeps the step at zero if the
        // wall clock goes backwards.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(Math.max(0, now - lastStep)));
        lastStep = now;
    }

    /**
     * Reused from frame to frame and replaced only when the decor view changes size, so drawing on
     * every step does not allocate a bitmap each time.
     */
    private android.graphics.Bitmap display;

    /** Draws the screen on top, as the display would each frame: scrolls that move as they are drawn (a pager's) go on. */
    private void frame() {
        if (!stack.isEmpty()) {
            View decor = top().controller.get().getWindow().getDecorView();
            // A window that is not laid out yet has zero size, and createBitmap rejects zero
            // dimensions, so drawing waits until the window is measured.
            if (decor.getWidth() > 0 && decor.getHeight() > 0) {
                if (display == null || display.getWidth() != decor.getWidth() || display.getHeight() != decor.getHeight()) {
                    display = android.graphics.Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
                            android.graphics.Bitmap.Config.ARGB_8888);
                }
                decor.draw(new android.graphics.Canvas(display));
            }
        }
    }

    /**
     * One pass of the run loop; it returns true when it opened or tore down an activity. The
     * looper is idled first, so posted finish() calls and starts have taken effect. It is idled
     * again at the end, so the callbacks and results the pass triggered have run before settle()
     * checks again.
     */
    private boolean step() {
        idle();
        frame();
        boolean changed = drainStarts();
        // The walk goes from the top down, so removing entry i leaves the indices of the lower
        // entries, still to be visited, unchanged.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry entry = stack.get(i);
            Activity activity = entry.controller.get();
            if (activity.isFinishing()) {
                // Read before the removal, because the removal changes the stack's size.
                boolean wasTop = i == stack.size() - 1;
                stack.remove(i);
                ShadowActivity shadow = shadowOf(activity);
                entry.controller.pause().stop().destroy();
                // A result is delivered only when a requester was recorded and is still alive. A
                // requester destroyed in the meantime gets nothing.
                if (entry.requester != null && !entry.requester.isDestroyed()) {
                    shadowOf(entry.requester).receiveResult(entry.intent, shadow.getResultCode(), shadow.getResultIntent());
                }
                // Only when the top activity finished does the one below get resumed; if a lower
                // activity finishes, the top is left as it is.
                if (wasTop && !stack.isEmpty()) {
                    top().controller.resume();
                }
                // The resumed activity may start others from onActivityResult or onResume, so
                // those starts are opened right away.
                drainStarts();
                changed = true;
            }
        }
        idle();
        return changed;
    }

    /**
     * Opens the activities started since the last call. Robolectric keeps one list for the whole
     * app, so a start for a result is credited to the activity on top, which is the one running.
     */
    private boolean drainStarts() {
        // Loops until no start is pending, so one call opens a whole chain of starts; it returns
        // whether anything was opened.
        boolean changed = false;
        while (true) {
            Intent intent;
            Activity requester = null;
            int requestCode = -1;
            // With an empty stack there is no activity to ask, so pending starts are taken from
            // the application's shadow and open without a requester.
            if (stack.isEmpty()) {
                intent = shadowOf(app).getNextStartedActivity();
            } else {
                ShadowActivity.IntentForResult next = shadowOf(top().controller.get()).getNextStartedActivityForResult();
                intent = next == null ? null : next.intent;
                // A negative request code marks a plain startActivity. No requester is recorded
                // for it, so no result is delivered when the new activity finishes.
                if (next != null && next.requestCode >= 0) {
                    requester = top().controller.get();
                    requestCode = next.requestCode;
                }
            }
            if (intent == null) {
                return changed;
            }
            // open() calls drainStarts() again for the new top, so starts made by the new activity
            // are opened before this loop reads the next one.
            open(intent, requester, requestCode);
            changed = true;
        }
    }

    /** The user goes to another app (a pay app, say) and comes back to the screen on top. */
    public Activity leaveAndReturn() {
        // Takes the top activity through leaving the app and coming back, so its onStop,
        // onRestart, onStart and onResume all run. Throws when no activity is left.
        top().controller.pause().stop().restart().start().resume();
        return settle();
    }

    /** The activity on top, or null when every activity has finished. */
    public Activity current() {
        return stack.isEmpty() ? null : top().controller.get();
    }

    /** Every activity the app started, in order. */
    public List<Activity> started() {
        // Returns the live list, not a copy, so callers see later starts appear in it.
        return started;
    }

    /**
     * Searches from the top down, so with two instances of one class the newest is returned. Only
     * activities still on the stack are found; finished ones give null.
     */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T find(Class<T> cls) {
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (cls.isInstance(stack.get(i).controller.get())) {
                return (T) stack.get(i).controller.get();
            }
        }
        return null;
    }

    /** The texts of the screen's visible TextViews (buttons and inputs included), in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    /**
     * Depth first, with a parent before its children, so the order follows the view tree. A view
     * that is not VISIBLE is skipped together with its whole subtree, and empty texts are left
     * out.
     */
    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** A person's tap on what the view shows: a touch at its middle, sent to its window. */
    public static void tap(View view) {
        touch(view, 0);
    }

    /** A person's long press on what the view shows. */
    public static void longPress(View view) {
        // Held for the long-press timeout plus a 100 ms margin, so the long-press check posted on
        // ACTION_DOWN has fired before the finger lifts.
        touch(view, android.view.ViewConfiguration.getLongPressTimeout() + 100);
    }

    /**
     * Idles first, so pending layout and posts are done and the view's position is current. It
     * fails when the view is not shown or has no visible area. Both events go to the root view at
     * the centre of the visible part, so a view that covers that point gets them, as it would from
     * a real finger.
     */
    private static void touch(View view, long holdMs) {
        shadowOf(Looper.getMainLooper()).idle();
        android.graphics.Rect shown = new android.graphics.Rect();
        if (!view.isShown() || !view.getGlobalVisibleRect(shown) || shown.isEmpty()) {
            throw new AssertionError("not on screen: " + view);
        }
        View window = view.getRootView();
        // The down time is reused in ACTION_UP, which ties both events to one gesture.
        long down = android.os.SystemClock.uptimeMillis();
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down,
                android.view.MotionEvent.ACTION_DOWN, shown.exactCenterX(), shown.exactCenterY(), 0));
        // Moves the looper's clock on by the hold plus 50 ms, so time checks posted on ACTION_DOWN
        // run before the lift. With holdMs 0 this is 50 ms.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(holdMs + 50));
        long up = android.os.SystemClock.uptimeMillis();
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(down, up,
                android.view.MotionEvent.ACTION_UP, shown.exactCenterX(), shown.exactCenterY(), 0));
        // Runs the click or long click that ACTION_UP posts, so its effects are in place when the
        // method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the toast shown last (the app's own toasts carry it in their view). */
    public static String lastToast() {
        // Only a latest toast whose view is a TextView is read from that view. Every other case,
        // including no toast at all, is answered by the shadow.
        android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
        if (toast != null && toast.getView() instanceof TextView) {
            return ((TextView) toast.getView()).getText().toString();
        }
        return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }

    /**
     * An interrupt ends the sleep early; it is not thrown but stays set on the thread for the
     * caller to see.
     */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
