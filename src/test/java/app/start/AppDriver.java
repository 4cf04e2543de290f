package app.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cymevo.MyApplication;
import com.cymevo.apiUtil.DownloadDataService;
import com.cymevo.models.apiPostModels.UserPost;
import com.cymevo.retrofit.apiServices.UserService;
import com.cymevo.ui.activities.homeActivity.HomeActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowService;

import java.io.PrintStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.ConferenceBackend;
import io.navus.timm2021.R;
import okhttp3.HttpUrl;

/**
 * Runs the app in Robolectric as a user would meet it: screens are started from the intents the
 * app sends, the services it starts run, and a permission it asks for is granted. The backend
 * stand-in answers at the app's base URL.
 */
public class AppDriver {
    private static final long TIMEOUT = 20000;

    public final MyApplication application;
    public final ConferenceBackend backend;
    private final PrintStream out;
    private ActivityController<? extends Activity> controller;
    // the screens under the current one, the latest first
    private final Deque<ActivityController<? extends Activity>> underneath = new ArrayDeque<>();
    private ShadowActivity.PermissionsRequest grantedRequest;
    // the services running, and the last start id each was given
    private final Map<Class<? extends Service>, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<Class<? extends Service>, Integer> startIds = new HashMap<>();

    /**
     * out receives what each screen shows; null prints nothing.
     */
    public AppDriver(PrintStream out) throws Exception {
        this.out = out;
        application = (MyApplication) RuntimeEnvironment.getApplication();
        backend = new ConferenceBackend(HttpUrl.get(application.getString(R.string.base_url)).port(),
                ConferenceBackend.DATA_FILE);
        backend.start();
    }

    /**
     * Closes the screens still open, as leaving the app does, so that no work of theirs (a chat's
     * polling) outlives the test, then stops the backend.
     */
    public void stop() {
        if (controller != null) controller.pause().stop().destroy();
        while (!underneath.isEmpty()) underneath.pop().destroy();
        backend.stop();
        application.getDatabase().close();
    }

    public ConferenceBackend backend() {
        return backend;
    }

    public Activity current() {
        return controller.get();
    }

    /**
     * Starts the launcher activity of the manifest.
     */
    public Activity launch() throws Exception {
        PackageManager packageManager = application.getPackageManager();
        return start(packageManager.getLaunchIntentForPackage(application.getPackageName()));
    }

    /**
     * Starts the app with the conference's data stored and the terms accepted: it opens at Home.
     */
    public Activity home(int conferenceId) throws Exception {
        application.getPreferenceStore().setTermsAccepted(true);
        download(conferenceId);
        launch();
        return nextUntil(HomeActivity.class);
    }

    /**
     * Stores the conference as DownloadDataService does, and lets what it told its caller be heard
     * before the app goes on.
     */
    public void download(int conferenceId) throws InterruptedException {
        Service service = Robolectric.buildService(DownloadDataService.class,
                new Intent().putExtra("conference_id", conferenceId)).create().startCommand(0, 1).get();
        waitUntil(() -> shadowOf(service).isStoppedBySelf());
        idle();
    }

    public Activity start(Intent intent) throws Exception {
        ActivityController<? extends Activity> previous = controller;
        if (previous != null) previous.pause();
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        controller = Robolectric.buildActivity(screen, intent).setup();
        if (previous != null) {
            previous.stop();
            if (previous.get().isFinishing()) previous.destroy();
            else underneath.push(previous);
        }
        settle();
        return controller.get();
    }

    /**
     * Leaves the current screen (finishing it, if it has not finished) for the one under it, which
     * gets its result, in Android's order: the screen left is stopped and destroyed only once the
     * one under it has resumed.
     */
    public Activity back() throws Exception {
        Activity finished = current();
        if (!finished.isFinishing()) finished.finish();
        ActivityController<? extends Activity> leaving = controller.pause();
        controller = underneath.pop();
        shadowOf(current()).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        controller.restart().resume();
        leaving.stop().destroy();
        settle();
        return current();
    }

    /**
     * Signs the user in at the backend, as the login dialog does.
     */
    public void signIn(String login, String password) {
        application.getPreferenceStore().setUserData(application.getRetrofit().create(UserService.class)
                .login(new UserPost().setLogin(login).setPassword(password)).blockingGet().getData());
    }

    /**
     * Enters the code on the scanner screen, as its stand-in for the camera takes it.
     */
    public void scan(String code) {
        ((TextView) current().findViewById(R.id.code_input)).setText(code);
        current().findViewById(R.id.submit_button).performClick();
    }

    /**
     * Lets the app work until the current screen opens another, and opens that one.
     */
    public Activity next() throws Exception {
        ShadowActivity screen = shadowOf(current());
        long end = System.currentTimeMillis() + TIMEOUT;
        while (System.currentTimeMillis() < end) {
            idle();
            grantRequestedPermission(screen);
            Intent started = screen.getNextStartedActivity();
            // asking for a permission opens the system's dialog, which the grant above answered
            if (started != null && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) {
                show(current());
                return start(started);
            }
            runStartedServices();
            Thread.sleep(20);
        }
        throw new AssertionError(current().getClass().getSimpleName() + " opened no other screen");
    }

    /**
     * Follows the screens the app opens until one of the given class.
     */
    public Activity nextUntil(Class<? extends Activity> screen) throws Exception {
        while (!screen.isInstance(next())) {
            // the screens in between have shown what they show
        }
        return current();
    }

    /**
     * Lets the app work until the condition holds.
     */
    public void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the screen did not get there");
            idle();
            runStartedServices();
            Thread.sleep(20);
        }
    }

    /**
     * Shows what the current screen shows once its work is done.
     */
    public List<String> settle() throws InterruptedException {
        List<String> before;
        List<String> after = texts(current());
        do {
            before = after;
            for (int i = 0; i < 10; i++) {
                idle();
                Thread.sleep(20);
            }
            after = texts(current());
        } while (!after.equals(before));
        return after;
    }

    public void show(Activity activity) {
        if (out == null) return;
        out.println("== " + activity.getClass().getSimpleName());
        for (String text : texts(activity)) out.println("   " + text);
    }

    /**
     * The texts of the visible views (the title first), in layout order.
     */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    /**
     * The dialog shown last, if it is still showing.
     */
    public static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    public static List<String> texts(Dialog dialog) {
        List<String> texts = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), texts);
        return texts;
    }

    /**
     * Taps the view showing the text, or the row or button holding it.
     */
    public static void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("no \"" + text + "\" on " + activity.getClass().getSimpleName());
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
    }

    private static View find(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void grantRequestedPermission(ShadowActivity screen) {
        ShadowActivity.PermissionsRequest request = screen.getLastRequestedPermission();
        if (request == null || request == grantedRequest) return;
        grantedRequest = request;
        screen.grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        current().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /**
     * Runs the services the app started, as Android does: a service that is running gets a
     * repeated start with the next start id; otherwise a new one is made.
     */
    private void runStartedServices() {
        for (Intent intent = shadowOf(application).getNextStartedService(); intent != null;
             intent = shadowOf(application).getNextStartedService()) {
            try {
                ComponentName component = intent.getComponent();
                Class<? extends Service> service = Class.forName(component.getClassName()).asSubclass(Service.class);
                ServiceController<? extends Service> running = services.get(service);
                if (running != null && !stopped(running, startIds.get(service))) {
                    running.withIntent(intent).startCommand(0, startIds.merge(service, 1, Integer::sum));
                } else {
                    if (running != null) running.destroy();
                    startIds.put(service, 1);
                    services.put(service, Robolectric.buildService(service, intent).create().startCommand(0, 1));
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * A service has stopped once it called stopSelf() or stopSelf with its last start id.
     */
    private static boolean stopped(ServiceController<? extends Service> service, int lastStartId) {
        ShadowService shadow = shadowOf(service.get());
        return shadow.isStoppedBySelf() && (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == lastStartId);
    }
}
