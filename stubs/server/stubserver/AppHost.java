/*
 * The host's part for running the app under Robolectric (the tests and the launcher share it):
 * starts the replacement server with secrets of its own and hands the same ones to the app, sets
 * up the device, runs the main looper while the server answers, and reads what a screen shows.
 */
package stubserver;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.elvinex.attendance.ucheckplusstud_eulji.Bluetooth.BluetoothHelper;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.IntroInformation;
import com.elvinex.attendance.ucheckplusstud_eulji.R;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubdevice.AndroidKeyStoreProvider;

import static org.robolectric.Shadows.shadowOf;

public final class AppHost {

    /** This machine's own secret values: AES hash key text, IV (16 bytes) and version key (16 bytes). */
    private static final String AES_HASH_KEY = "host-hash-key";
    private static final String AES_IV = "host-iv-16-bytes";
    private static final String VERSION_KEY = "host-version-key";
    public static final String ANDROID_ID = "a1b2c3d4e5f60718";
    private static String[] sBeacons = new String[0];

    private AppHost() {
    }

    /** Starts the server, hands the app the same secrets and prepares the device. */
    public static AttendanceServer start() throws Exception {
        IntroInformation.getInstance().setIntroImage(AES_HASH_KEY.getBytes(StandardCharsets.UTF_8));
        IntroInformation.getInstance().setIntroImageName(AES_IV.getBytes(StandardCharsets.UTF_8));
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CAMERA, Manifest.permission.USE_FINGERPRINT);
        sBeacons = new String[0];
        // Each run is a new process for the app: its Bluetooth singleton starts anew with this run's adapter.
        Field helper = BluetoothHelper.class.getDeclaredField("mInstance");
        helper.setAccessible(true);
        helper.set(null, null);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // The device's Downloads folder, where the app saves what it downloads.
        new java.io.File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS).mkdirs();
        return new AttendanceServer(AES_HASH_KEY, AES_IV, VERSION_KEY).start();
    }

    /** Gives the device a fingerprint reader with one enrolled finger and a secure lock screen. */
    public static ShadowFingerprintManager fingerprintReader() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        ShadowFingerprintManager reader = Shadow.extract(app.getSystemService(FingerprintManager.class));
        reader.setIsHardwareDetected(true);
        reader.setDefaultFingerprints(1);
        return reader;
    }

    /**
     * Puts beacons in range of the device ("localName@MAC" each): every running Bluetooth LE scan
     * hears their iBeacon advertisements while the host runs the main looper.
     */
    public static void setBeaconsInRange(String... beacons) {
        sBeacons = beacons;
    }

    private static void advertiseBeacons() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (sBeacons.length == 0 || !adapter.isEnabled() || adapter.getBluetoothLeScanner() == null) {
            return;
        }
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            for (String beacon : sBeacons) {
                String[] parts = beacon.split("@");
                BluetoothDevice device = adapter.getRemoteDevice(parts[1]);
                shadowOf(device).setName(parts[0]);
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                        new ScanResult(device, ScanRecord.parseFromBytes(iBeaconRecord(parts[0])), -65, System.nanoTime()));
            }
        }
    }

    /** Flags, an iBeacon block (UUID, major 1, minor 1, tx power -59) and the complete local name. */
    private static byte[] iBeaconRecord(String name) {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        java.nio.ByteBuffer record = java.nio.ByteBuffer.allocate(3 + 27 + 2 + nameBytes.length);
        record.put(new byte[]{2, 1, 6, 26, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15});
        java.util.UUID uuid = java.util.UUID.nameUUIDFromBytes(nameBytes);
        record.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
        record.put(new byte[]{0, 1, 0, 1, (byte) -59, (byte) (nameBytes.length + 1), 9}).put(nameBytes);
        return record.array();
    }

    /** The intent with which the device starts the app when it reads an NFC tag holding the text. */
    public static Intent nfcTagIntent(String text) {
        NdefMessage message = new NdefMessage(NdefRecord.createTextRecord("ko", text));
        Bundle ndef = new Bundle();
        ndef.putParcelable("ndefmsg", message);
        ndef.putInt("ndefmaxlength", 144);
        ndef.putInt("ndefcardstate", 1);
        ndef.putInt("ndeftype", 2);
        byte[] id = {0x04, (byte) 0xA2, 0x1B, 0x3C, 0x5D, 0x6E, 0x7F};
        Tag tag = Tag.createMockTag(id, new int[]{TagTechnology.NDEF}, new Bundle[]{ndef}, 0);
        Application app = RuntimeEnvironment.getApplication();
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setPackage(app.getPackageName())
                .putExtra(NfcAdapter.EXTRA_TAG, tag).putExtra(NfcAdapter.EXTRA_ID, id)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{message});
    }

    /** Runs the main looper until the condition holds; false when it doesn't within 20 seconds. */
    public static boolean runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // The main looper's clock moves on with the real one, so delayed messages come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            advertiseBeacons();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /**
     * Runs the main looper until the server has answered a call to the path that no earlier wait
     * has seen, then a little longer while the app handles the answer.
     */
    public static boolean runUntilCalled(AttendanceServer server, String path) {
        int seen = server.seen.getOrDefault(path, 0);
        boolean called = runUntil(() -> count(server, path) > seen);
        server.seen.put(path, count(server, path));
        runFor(500);
        return called;
    }

    /** Runs the main looper for the time, while the server and the app's threads work. */
    public static void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        runUntil(() -> System.currentTimeMillis() >= end);
    }

    private static int count(AttendanceServer server, String path) {
        synchronized (server) {
            int n = 0;
            for (String call : server.calls) {
                if (call.equals(path)) {
                    n++;
                }
            }
            return n;
        }
    }

    /** Taps a button (DialogInterface.BUTTON_POSITIVE...) of the dialog on top, of either AlertDialog kind. */
    public static void tapDialogButton(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View button = dialog instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        runFor(200);
    }

    /** The message of the dialog on top. */
    public static String dialogMessage() {
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** The shown view under the root whose text is the text, or null. */
    public static View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The dialog on top: the latest shown one that still shows, or null. */
    public static Dialog topDialog() {
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** Taps what shows the text on the screen, in the dialog on top first, as a user would. */
    public static void tap(Activity activity, String text) {
        Dialog dialog = topDialog();
        View shown = dialog != null ? findText(dialog.getWindow().getDecorView(), text) : null;
        tap(shown != null ? shown : activity.getWindow().getDecorView(), text);
    }

    /**
     * Taps what shows the text under the root: the view itself, its nearest parent that takes
     * clicks, or the list row that it sits in.
     */
    public static void tap(View root, String text) {
        View view = findText(root, text);
        if (view == null) {
            throw new IllegalArgumentException("nothing shows " + text);
        }
        click(view);
        runFor(100);
    }

    public static void click(View view) {
        View target = view;
        while (target != null) {
            if (target.hasOnClickListeners()) {
                target.performClick();
                return;
            }
            ViewParent parent = target.getParent();
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(target);
                list.performItemClick(target, position, list.getItemIdAtPosition(position));
                return;
            }
            target = parent instanceof View ? (View) parent : null;
        }
        view.performClick();
    }

    /**
     * Opens the drawer menu at once (its slide runs on drawing frames, which Robolectric doesn't
     * draw), scrolls to the entry, taps it and closes the drawer.
     */
    public static void openDrawerEntry(Activity activity, String entry) {
        DrawerLayout drawer = activity.findViewById(R.id.base_drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        RecyclerView menu = activity.findViewById(R.id.base_drawer_rv);
        for (int i = 0; i < menu.getAdapter().getItemCount() && findText(menu, entry) == null; i++) {
            menu.scrollToPosition(i);
            runFor(50);
        }
        tap(menu, entry);
        drawer.closeDrawer(GravityCompat.START, false);
        runFor(300);
    }

    /** The texts that the activity and the dialog on top of it show, one a line. */
    public static String visibleTexts(Activity activity) {
        StringBuilder texts = new StringBuilder();
        collect(activity.getWindow().getDecorView(), texts);
        Dialog dialog = topDialog();
        if (dialog != null) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && (((TextView) view).getText().length() > 0 || view instanceof CompoundButton)) {
            TextView textView = (TextView) view;
            boolean hidden = textView.getTransformationMethod() instanceof PasswordTransformationMethod;
            texts.append(hidden ? textView.getText().toString().replaceAll(".", "*") : textView.getText());
            if (view instanceof CompoundButton) {
                texts.append(textView.getText().length() > 0 ? " " : "").append(((CompoundButton) view).isChecked() ? "[on]" : "[off]");
            }
            texts.append('\n');
        }
        // A check box drawn as the system's check box image.
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            int image = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            if (image == android.R.drawable.checkbox_on_background || image == android.R.drawable.checkbox_off_background) {
                texts.append(image == android.R.drawable.checkbox_on_background ? "[on]\n" : "[off]\n");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
