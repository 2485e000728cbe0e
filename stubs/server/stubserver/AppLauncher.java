/*
 * The start: launches the app under Robolectric as the host would. It starts the replacement
 * server, builds the manifest's launcher activity, runs the main looper while the server answers,
 * follows each activity that the app starts and prints each screen's visible texts. The user's
 * taps and typing come from -Dactions, separated by ';':
 *   type:<view id>=<text>   click:<view id or shown text>   back   menu:<menu item id>   wait:<ms>
 *   drawer:<entry> (opens the drawer menu and taps the entry)
 * -Dbeacons='<local name>@<MAC>,...' puts beacons in range of the device; the action nfc:<tag text>
 * starts the app as the device does when it reads an NFC tag, and qr:<text> is what the QR scanner
 * screen reads.
 * Run: mvn -q test -Dtest=AppLauncher -Dactions='...'
 * The host's part besides: push:<title>|<body>[|<notify_no>] delivers a push message, and each
 * service that the app starts is run.
 */
package stubserver;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    private Activity mCurrent;
    private final java.util.ArrayDeque<Activity> mShown = new java.util.ArrayDeque<>();
    private String mLastToast;

    @Test
    public void start() throws Exception {
        AttendanceServer server = AppHost.start();
        String beacons = System.getProperty("beacons", "");
        AppHost.setBeaconsInRange(beacons.isEmpty() ? new String[0] : beacons.split(","));
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        launch.setClassName(app, launcher.activityInfo.name);
        mCurrent = open(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch);
        settle();
        String actions = System.getProperty("actions", "");
        for (String action : actions.isEmpty() ? new String[0] : actions.split(";")) {
            System.out.println("> " + action);
            act(action.trim());
            settle();
        }
        server.stop();
    }

    /** Creates the activity and, unless it finished while being created, shows it. */
    private static Activity open(Class<? extends Activity> type, Intent intent) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        return controller.get();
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
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            mShown.push(mCurrent);
            mCurrent = open(type, next);
        }
        // A finished screen uncovers the one below it.
        while (mCurrent.isFinishing() && !mShown.isEmpty()) {
            System.out.println("=== " + mCurrent.getClass().getSimpleName() + " (finished) ===");
            mCurrent = mShown.pop();
        }
        CharSequence title = mCurrent instanceof AppCompatActivity && ((AppCompatActivity) mCurrent).getSupportActionBar() != null
                ? ((AppCompatActivity) mCurrent).getSupportActionBar().getTitle() : mCurrent.getTitle();
        System.out.println("=== " + mCurrent.getClass().getSimpleName() + " : " + title
                + (mCurrent.isFinishing() ? " (finished)" : "") + " ===");
        System.out.print(AppHost.visibleTexts(mCurrent));
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(mLastToast)) {
            System.out.println("[toast] " + toast);
        }
        mLastToast = toast;
    }

    private void act(String action) throws Exception {
        String arg = action.contains(":") ? action.substring(action.indexOf(':') + 1) : "";
        if (action.startsWith("nfc:")) {
            Intent tag = AppHost.nfcTagIntent(arg);
            ResolveInfo reader = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(tag, 0).get(0);
            mShown.push(mCurrent);
            mCurrent = open(Class.forName(reader.activityInfo.name).asSubclass(Activity.class), tag);
        } else if (action.startsWith("qr:")) {
            // The camera has no picture here: the scanner screen answers with the code it would read.
            mCurrent.finish();
            mCurrent = mShown.pop();
            Intent scan = shadowOf(mCurrent).getNextStartedActivityForResult().intent;
            shadowOf(mCurrent).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", arg));
        } else if (action.startsWith("push:")) {
            push(arg.split("\\|"));
        } else if (action.startsWith("type:")) {
            ((EditText) find(arg.substring(0, arg.indexOf('=')))).setText(arg.substring(arg.indexOf('=') + 1));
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
        }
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
        Dialog dialog = ShadowDialog.getLatestDialog();
        View[] roots = dialog != null && dialog.isShowing()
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
