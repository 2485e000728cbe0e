/*
 * The start: launches the app under Robolectric as the host would. It starts the replacement
 * server, builds the manifest's launcher activity, runs the main looper while the server answers,
 * follows each activity that the app starts and prints each screen's visible texts, every toast
 * shown and every text message that the server sends. The user's taps and typing come from
 * -Dactions, separated by ';':
 *   type:<view id>=<text>   click:<view id or shown text>   back   menu:<menu item id>   wait:<ms>
 *   drawer:<entry> (opens the drawer menu and taps the entry)
 *   select:<spinner id>=<entry text>   sms:<view id> (types the last texted code)
 *   restart (every screen is finished, then the app is opened again)
 *   background (the Home key)   notification (taps the latest notification)
 * The device's part: -Dbeacons='<local name>@<MAC>,...' puts beacons in range; -Dfingerprint=on
 * gives the device a fingerprint reader with one enrolled finger and a secure lock screen, which
 * finger:ok and finger:bad touch; nfc:<tag text> starts the app as the device does when it reads
 * an NFC tag; qr:<text> is what the QR scanner screen reads; file:<name>=<text> answers the file
 * picker with that file in Downloads; push:<title>|<body>[|<notify_no>] delivers a push message
 * and token renews the push token. Alarms that fall due are delivered and each service that the
 * app starts is run.
 * Run: mvn -q test -Dtest=AppLauncher -Dactions='...'
 */
package stubserver;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
// A screen tall enough that the lists show all their rows.
@Config(qualifiers = "h2000dp")
public class AppLauncher {

    /** Where a screen stands in its lifecycle. */
    private static final int DESTROYED = -1, CREATED = 0, STOPPED = 1, PAUSED = 2, RESUMED = 3;

    private Activity mCurrent;
    private final ArrayDeque<Activity> mShown = new ArrayDeque<>();
    private final Map<Activity, ActivityController<? extends Activity>> mControllers = new HashMap<>();
    private final Map<Activity, Integer> mStates = new HashMap<>();
    private AttendanceServer mServer;
    private ShadowFingerprintManager mFingerprintReader;
    private int mToastsShown;
    private int mTextsShown;
    private String mLastText;
    private final List<Notification> mNotificationsShown = new ArrayList<>();

    @Test
    public void start() throws Exception {
        mServer = AppHost.start();
        if ("on".equals(System.getProperty("fingerprint"))) {
            mFingerprintReader = AppHost.fingerprintReader();
        }
        // The device's alarm service: each alarm goes off when the main looper's clock reaches it.
        ShadowAlarmManager.setAutoSchedule(true);
        String beacons = System.getProperty("beacons", "");
        AppHost.setBeaconsInRange(beacons.isEmpty() ? new String[0] : beacons.split(","));
        launch();
        settle();
        String actions = System.getProperty("actions", "");
        for (String action : actions.isEmpty() ? new String[0] : actions.split(";")) {
            System.out.println("> " + action);
            act(action.trim());
            settle();
        }
        mServer.stop();
    }

    /** Opens the manifest's launcher activity, as the app's icon does. */
    private void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        show(launch.setClassName(app, launcher.activityInfo.name));
    }

    /** Opens the intent's activity over the current screen, which is paused and then stopped. */
    private void show(Intent intent) throws Exception {
        Activity covered = mCurrent;
        if (covered != null) {
            mShown.push(covered);
            moveTo(covered, Math.min(mStates.get(covered), PAUSED));
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
        mCurrent = controller.get();
        mControllers.put(mCurrent, controller);
        mStates.put(mCurrent, CREATED);
        // Unless it finished while being created, it is shown.
        if (!mCurrent.isFinishing()) {
            moveTo(mCurrent, RESUMED);
        }
        if (covered != null) {
            moveTo(covered, Math.min(mStates.get(covered), STOPPED));
        }
    }

    /** Moves the screen through its lifecycle to the state, as the device does. */
    private void moveTo(Activity activity, int state) {
        ActivityController<? extends Activity> controller = mControllers.get(activity);
        int now = mStates.get(activity);
        if (state == RESUMED && now != RESUMED) {
            if (now == CREATED) {
                controller.start().postCreate(null);
            } else if (now == STOPPED) {
                controller.restart();
            }
            controller.resume().visible();
            setForeground(true);
        }
        if (now == RESUMED && state < RESUMED) {
            controller.pause();
        }
        if (now >= PAUSED && state < PAUSED) {
            controller.stop();
        }
        if (now >= CREATED && state == DESTROYED) {
            controller.destroy();
        }
        mStates.put(activity, state);
    }

    /** The process is in the foreground while a screen of it is shown, in the background after the Home key. */
    private static void setForeground(boolean foreground) {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), android.os.Process.myPid(), new String[]{app.getPackageName()});
        process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    /** Runs the main looper for a while, follows started activities and prints the screen. */
    private void settle() throws Exception {
        for (int round = 0; round < 20; round++) {
            runStartedServices();
            AppHost.runFor(1500);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null || next.getComponent() == null) {
                break;
            }
            show(next);
        }
        // A finished screen uncovers the one below it, which is shown again.
        while (mCurrent.isFinishing() && !mShown.isEmpty()) {
            System.out.println("=== " + mCurrent.getClass().getSimpleName() + " (finished) ===");
            moveTo(mCurrent, DESTROYED);
            mCurrent = mShown.pop();
            if (!mCurrent.isFinishing()) {
                moveTo(mCurrent, RESUMED);
                AppHost.runFor(1500);
            }
        }
        CharSequence title = mCurrent instanceof AppCompatActivity && ((AppCompatActivity) mCurrent).getSupportActionBar() != null
                ? ((AppCompatActivity) mCurrent).getSupportActionBar().getTitle() : mCurrent.getTitle();
        System.out.println("=== " + mCurrent.getClass().getSimpleName() + " : " + title
                + (mCurrent.isFinishing() ? " (finished)" : "") + " ===");
        System.out.print(AppHost.visibleTexts(mCurrent));
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; mToastsShown < toasts.size(); mToastsShown++) {
            System.out.println("[toast] " + ReflectionHelpers.getField(Shadow.extract(toasts.get(mToastsShown)), "text"));
        }
        for (; mTextsShown < mServer.texts.size(); mTextsShown++) {
            mLastText = mServer.texts.get(mTextsShown);
            System.out.println("[sms] " + mLastText);
        }
        for (Notification posted : notifications()) {
            if (!mNotificationsShown.contains(posted)) {
                mNotificationsShown.add(posted);
                System.out.println("[notification] " + posted.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                        + posted.extras.getCharSequence(Notification.EXTRA_BIG_TEXT, posted.extras.getCharSequence(Notification.EXTRA_TEXT)));
            }
        }
    }

    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private void act(String action) throws Exception {
        String arg = action.contains(":") ? action.substring(action.indexOf(':') + 1) : "";
        String key = arg.contains("=") ? arg.substring(0, arg.indexOf('=')) : arg;
        String value = arg.substring(arg.indexOf('=') + 1);
        Application app = RuntimeEnvironment.getApplication();
        if (action.startsWith("nfc:")) {
            Intent tag = AppHost.nfcTagIntent(arg);
            ResolveInfo reader = app.getPackageManager().queryIntentActivities(tag, 0).get(0);
            show(tag.setClassName(app, reader.activityInfo.name));
        } else if (action.startsWith("qr:")) {
            // The camera has no picture here: the scanner screen answers with the code it would read.
            mCurrent.finish();
            moveTo(mCurrent, DESTROYED);
            mCurrent = mShown.pop();
            answer("com.google.zxing.client.android.SCAN", new Intent().putExtra("SCAN_RESULT", arg));
            moveTo(mCurrent, RESUMED);
        } else if (action.startsWith("file:")) {
            // The file picker answers with a file of that name and content in the device's Downloads.
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), key);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), value.getBytes(StandardCharsets.UTF_8));
            answer(Intent.ACTION_GET_CONTENT, new Intent().setData(Uri.fromFile(file)));
        } else if (action.startsWith("push:")) {
            push(arg.split("\\|"));
        } else if (action.equals("token")) {
            // Google's push service renews the token: the stand-in drops the one it holds and makes a new one.
            app.getSharedPreferences("FirebaseInstanceId", Context.MODE_PRIVATE).edit().remove("token").commit();
            Intent refresh = new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(app.getPackageName());
            String service = app.getPackageManager().queryIntentServices(refresh, 0).get(0).serviceInfo.name;
            ((FirebaseInstanceIdService) Robolectric.buildService(Class.forName(service).asSubclass(Service.class)).create().get()).onTokenRefresh();
            System.out.println("[token] " + FirebaseInstanceId.getInstance().getToken());
        } else if (action.equals("background")) {
            moveTo(mCurrent, STOPPED);
            setForeground(false);
        } else if (action.equals("notification")) {
            List<Notification> posted = notifications();
            posted.get(posted.size() - 1).contentIntent.send();
        } else if (action.equals("restart")) {
            // The user leaves the app and opens it again: every screen is finished first.
            mShown.push(mCurrent);
            for (Activity shown : mShown) {
                shown.finish();
                moveTo(shown, DESTROYED);
            }
            mShown.clear();
            mCurrent = null;
            launch();
        } else if (action.startsWith("finger:") && mFingerprintReader != null) {
            if (arg.equals("ok")) {
                mFingerprintReader.authenticationSucceeds();
            } else {
                mFingerprintReader.authenticationFails();
            }
        } else if (action.startsWith("sms:")) {
            ((EditText) find(arg)).setText(mLastText);
        } else if (action.startsWith("type:")) {
            ((EditText) find(key)).setText(value);
        } else if (action.startsWith("select:")) {
            Spinner spinner = (Spinner) find(key);
            int entry = 0;
            while (AppHost.findText(spinner.getAdapter().getDropDownView(entry, null, spinner), value) == null) {
                entry++;
            }
            spinner.setSelection(entry);
        } else if (action.startsWith("click:")) {
            AppHost.click(find(arg));
        } else if (action.equals("back")) {
            mCurrent.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            mCurrent.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        } else if (action.startsWith("menu:")) {
            mCurrent.onOptionsItemSelected(new RoboMenuItem(id(arg)));
        } else if (action.startsWith("drawer:")) {
            AppHost.openDrawerEntry(mCurrent, arg);
        } else if (action.startsWith("wait:")) {
            AppHost.runFor(Long.parseLong(arg));
        } else {
            System.out.println("[host] can't do " + action);
        }
    }

    /** Answers the shown screen's request for a result with the action, as the asked screen does. */
    private void answer(String action, Intent result) {
        org.robolectric.shadows.ShadowActivity.IntentForResult request;
        do {
            request = shadowOf(mCurrent).getNextStartedActivityForResult();
        } while (!action.equals(request.intent.getAction()));
        shadowOf(mCurrent).receiveResult(request.intent, Activity.RESULT_OK, result);
    }

    /** Delivers a message as Google's push service would: an intent bundle for the app's MESSAGING_EVENT service. */
    private static void push(String[] message) {
        Application app = RuntimeEnvironment.getApplication();
        Intent delivery = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        delivery.setClassName(app, app.getPackageManager().queryIntentServices(delivery, 0).get(0).serviceInfo.name)
                .putExtra("gcm.notification.title", message[0]).putExtra("gcm.notification.body", message[1]);
        if (message.length > 2) {
            delivery.putExtra("notify_no", message[2]);
        }
        app.startService(delivery);
    }

    /** Runs each service that the app started, as the device would. */
    private static void runStartedServices() throws Exception {
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(type, started).create().startCommand(0, 1);
        }
    }

    private int id(String name) {
        return mCurrent.getResources().getIdentifier(name, "id", mCurrent.getPackageName());
    }

    /** The view with the id name or the shown text, in the top dialog first, then the screen. */
    private View find(String key) {
        Dialog dialog = AppHost.topDialog();
        View[] roots = dialog != null
                ? new View[]{dialog.getWindow().getDecorView(), mCurrent.getWindow().getDecorView()}
                : new View[]{mCurrent.getWindow().getDecorView()};
        for (View root : roots) {
            View view = id(key) != 0 ? root.findViewById(id(key)) : null;
            if (view == null) {
                view = AppHost.findText(root, key);
            }
            if (view != null) {
                return view;
            }
        }
        throw new IllegalArgumentException("nothing shows " + key);
    }


}
