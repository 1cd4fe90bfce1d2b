package device;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

import com.welbezo.service.analytics.AnalyticsManager;

import server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The running phone: the stub server with the settings pointing at it, the app under Robolectric
 * (the manifest's Application, which Robolectric creates, and its launcher activity), and the host
 * for what Robolectric only records: activities the app starts or finishes, services it starts or
 * binds. Use it from the main (test) thread.
 */
public class Device {

    /**
     * Statics of the app that a real phone loses with its process; a new Device starts a new
     * process, so they are cleared ("class#field"). Each area adds its own singletons here.
     */
    static final String[] PROCESS_STATICS = {
            "eu.cysanex.beacons.dao.Dao#dao",
            "eu.cysanex.beacons.retrofit.RestClient#restAdapter",
            "eu.cysanex.beacons.retrofit.RestClient#apiService",
            "eu.cysanex.beacons.x_base.BaseRequest#requestQueue",
            "eu.cysanex.beacons.beaconsUtils.ContentReceiver#sInstance",
            "eu.cysanex.beacons.x_base.ImageLoader#requestQueue",
            "eu.cysanex.beacons.x_base.ImageLoader$HeapImageCache#lruBitmapCache",
            "eu.cysanex.beacons.utils.PicassoUtils#picasso",
            "eu.cysanex.beacons.x_base2.BaseDownloadAsyncTask#baseDownloadAsyncTask",
            "com.ibm.mobile.services.core.internal.IBMBluemixConfig#instance",
            "com.welbezo.service.WelbeZoManagerImpl#sInstance",
            "com.welbezo.service.api.WelbeZoWebService#sInstance",
            "com.welbezo.service.RegionsMonitor#sInstance",
            "com.welbezo.service.account.AccountManager#sInstance",
            "com.welbezo.service.ContentManager#sInstance",
            "com.welbezo.service.analytics.AnalyticsManager#sInstance",
            "com.welbezo.service.location.LocationManager#sInstance",
            "com.welbezo.service.logs.LogsManager#sInstance",
            "com.welbezo.service.bluetooth.BleManager#sInstance",
            "com.welbezo.receivers.NetworkStateReceiver#sInstance",
            "com.syvibex.client.impl.IBeaconManagerImpl#sInstance",
    };

    /** Stack frames of a background thread at work on the network, for idle() to wait on. */
    static final List<String> BUSY_FRAMES = new ArrayList<>(java.util.Arrays.asList(
            "retrofit.RestAdapter", "com.android.volley.toolbox.BasicNetwork", "com.squareup.picasso.BitmapHunter",
            "com.ibm.mobile.services.core.internal.IBMMutableHttpRequestImpl"));

    public final StubServer server;
    public final Application app;
    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final Map<Class<?>, IBinder> binders = new HashMap<>();
    private int startId;

    public Device() throws Exception {
        endVisitTimer();
        clear(PROCESS_STATICS);
        HostShadows.Services.STARTED.clear();
        HostShadows.Services.binding = this::bind;
        server = new StubServer();
        System.setProperty("beacons.api.url", server.url() + "/api");
        System.setProperty("welbezo.api.url", server.url());
        System.setProperty("welbezo.oauth.url", server.url());
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * The SDK's visit timer thread dies with its process: its task is cancelled, else it would go
     * on posting this new process's stored visits every minute.
     */
    private static void endVisitTimer() throws Exception {
        Field instance = AnalyticsManager.class.getDeclaredField("sInstance");
        Field task = AnalyticsManager.class.getDeclaredField("persistTimings");
        instance.setAccessible(true);
        task.setAccessible(true);
        if (instance.get(null) != null) {
            ((TimerTask) task.get(instance.get(null))).cancel();
        }
    }

    /** Sets these statics ("class#field") to null. */
    static void clear(String... names) throws Exception {
        for (String name : names) {
            try {
                Field field = Class.forName(name.split("#")[0]).getDeclaredField(name.split("#")[1]);
                field.setAccessible(true);
                field.set(null, null);
            } catch (ClassNotFoundException e) {
                // that part is not in the build yet
            }
        }
    }

    /** Starts the app from the manifest's launcher activity and lets it settle. */
    public Activity launch() throws Exception {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        start(intent);
        idle();
        return activity();
    }

    /** The activity on top. */
    public Activity activity() {
        return activities.isEmpty() ? null : activities.peek().get();
    }

    public ActivityController<? extends Activity> controller() {
        return activities.peek();
    }

    /**
     * Runs the main looper, with the clock following, and hosts what the app asked for, until the
     * app has been quiet (nothing due on the main looper, no network call under way) for 200 ms;
     * at most 15 s.
     */
    public void idle() throws Exception {
        idle(20);
    }

    /**
     * As idle(), with the clock moving stepMs for each round of 20 ms; with 0 it stands still: what
     * is due runs and network replies arrive, but timers and the scanner's cycles wait.
     */
    public void idle(long stepMs) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        for (int quiet = 0; quiet < 10 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs));
            boolean work = host();
            quiet = work || !shadowOf(Looper.getMainLooper()).isIdle() || networkBusy() ? 0 : quiet + 1;
            Thread.sleep(20);
        }
    }

    /** Lets n ms pass on the phone's clock (running what falls due), then idles. */
    public void waitMs(long n) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(n));
        idle();
    }

    /** Idles until the condition holds; false if it still doesn't after timeoutMs. */
    public boolean until(BooleanSupplier condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            host();
            Thread.sleep(20);
        }
        return true;
    }

    /**
     * The one instance of a service, created on first use; it gets the app's startService intents
     * through idle(), and its binder answers the app's bindService (bind).
     */
    public <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type, new Intent(app, type)).create().get();
            services.put(type, service);
        }
        return type.cast(service);
    }

    /**
     * The app binds a service (HostShadows.Services): as on a phone the service is created if need
     * be, and its binder is what Robolectric hands to the connection.
     */
    private void bind(Intent intent) {
        if (RuntimeEnvironment.getApplication() != app || intent.getComponent() == null) return;
        try {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = service(type);
            IBinder binder = binders.computeIfAbsent(type, t -> service.onBind(intent));
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
        } catch (ClassNotFoundException e) {
            // another app's service: Robolectric answers as it does by default
        }
    }

    /**
     * The shown windows' root views of the top activity (its own first, then its dialogs and
     * popups) and of no activity; an activity's windows below the top one are covered.
     */
    public List<View> windows() {
        List<View> roots = new ArrayList<>();
        WindowManagerGlobal global = WindowManagerGlobal.getInstance();
        for (String name : global.getViewRootNames()) {
            View root = global.getRootView(name);
            if (root == null || !root.isShown()) continue;
            Context owner = root.getContext();
            for (ActivityController<? extends Activity> c : activities)
                if (c.get().getWindow().peekDecorView() == root) owner = c.get();
            while (!(owner instanceof Activity) && owner instanceof ContextWrapper && ((ContextWrapper) owner).getBaseContext() != null)
                owner = ((ContextWrapper) owner).getBaseContext();
            if (!(owner instanceof Activity)) roots.add(root);
            else if (owner == activity()) roots.add(root == activity().getWindow().peekDecorView() ? 0 : roots.size(), root);
        }
        return roots;
    }

    /** The dialog shown on top of the screen, or null. */
    public Dialog topDialog() {
        List<View> windows = windows();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i).isShowing() && windows.contains(shown.get(i).getWindow().getDecorView())) return shown.get(i);
        return null;
    }

    /** Starts, finishes and resumes activities and delivers started services; true if it did any. */
    private boolean host() throws Exception {
        boolean work = false;
        ShadowApplication shadowApp = shadowOf(app);
        for (Intent intent; (intent = shadowApp.getNextStartedActivity()) != null; work = true)
            start(intent);
        while (!activities.isEmpty() && activities.peek().get().isFinishing()) {
            activities.pop().pause().stop().destroy();
            if (!activities.isEmpty()) activities.peek().restart().resume().topActivityResumed(true);
            work = true;
        }
        for (Intent intent; (intent = HostShadows.Services.STARTED.poll()) != null; work = true) {
            Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            service.onStartCommand(intent, 0, ++startId);
        }
        return work;
    }

    private void start(Intent intent) throws Exception {
        if (intent.getComponent() == null) { // a system screen (e.g. Bluetooth's enable request): not hosted
            System.out.println("(system screen not shown: " + intent.getAction() + ")");
            return;
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> found = null;
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)
            for (ActivityController<? extends Activity> c : activities)
                if (c.get().getClass() == type && found == null) found = c;
        if (found != null) {
            boolean top = activities.peek() == found;
            while (activities.peek() != found) activities.pop().pause().stop().destroy();
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                found.newIntent(intent);
                if (!top) found.restart().resume();
                return;
            }
            activities.pop().pause().stop().destroy();
        }
        if (!activities.isEmpty()) activities.peek().pause().stop();
        activities.push(Robolectric.buildActivity(type, intent).setup());
    }

    private static boolean networkBusy() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement frame : stack)
                for (String busy : BUSY_FRAMES)
                    if (frame.getClassName().startsWith(busy)) return true;
        return false;
    }
}
