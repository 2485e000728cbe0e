/*
 * Runs one attendance attempt for a single lecture inside a dialog. It checks the lecture's
 * settings and the allowed time window, optionally waits for fingerprint authentication, scans for
 * the classroom's Bluetooth terminal on a background task, and posts what it found to the
 * university server. Control moves from init to mDelayHandler about one second later, then to
 * doFingerprintCheck or doAttendancing, then through BeaconDiscoveryTask and mBeaconResultHandler
 * to requestAttending. Results are shown by completeAttendProcessing or setPopupData, which switch
 * to the result panel and notify the listener. After a network-level failure, a time server reply
 * can lead to an encrypted local log in SQLite. Scan targets and the Bluetooth type are filled in
 * before the scan and read again when the request parameters are built.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.View.AttendDialog;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.common.io.BaseEncoding;
import com.elvinex.attendance.ucheckplusstud_eulji.Activity.RegistStudActivity;
import com.elvinex.attendance.ucheckplusstud_eulji.Bluetooth.BluetoothHelper;
import com.elvinex.attendance.ucheckplusstud_eulji.DB.AttendFailedLogSQLiteHelper;
import com.elvinex.attendance.ucheckplusstud_eulji.Encryption.AESHelper;
import com.elvinex.attendance.ucheckplusstud_eulji.Fragment.FingerprintUiHelper;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.FoundBluetoothDevices;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.IntroInformation;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.Setting;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud_eulji.R;
import com.elvinex.attendance.ucheckplusstud_eulji.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud_eulji.Util.RootUtil;
import com.elvinex.attendance.ucheckplusstud_eulji.Util.ULog;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_AttendLog.AttendanceLog;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_LectureList.AttendanceLectureItem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 출결처리 다이얼로그뷰
 * <p>
 * 일반 출석 처리시, 갱신시 처리가 된다.
 */
public class AttendanceCheckingDialog extends BaseRequestableDialog implements FingerprintUiHelper.Callback {

    /**
     * Milliseconds between the end of init and the mDelayHandler message that starts either the
     * fingerprint step or the Bluetooth scan, so the progress panel is already on screen when that
     * step begins.
     */
    private final long DIALOG_INIT_DELAY = 1000L;
    /**
     * One of three panels that are swapped only by visibility: progress while checking or
     * scanning, fingerprint while waiting for a finger, and result once completeAttendProcessing
     * or setPopupData has run.
     */
    private LinearLayout mProgressSceneLL;
    private LinearLayout mFingerprintSceneLL;
    private LinearLayout mResultSceneLL;

    private TextView mTitleTv;
    private TextView mLectureNameTv;
    private TextView mAttendTimeTv;
    private TextView mAttendStateTv;
    private TextView mAttendResultMsgTv;
    private TextView mAttendAutoAttendMsgTv;
    private TextView mFingerprintStateTv;

    private ImageView mResultIconIv;
    private ImageView mFingerprintStateIv;

    private Button mConfirmBtn;

    private FingerprintUiHelper mFingerprintUiHelper;

    private String mTitle;
    private Context mContext;

    private BluetoothHelper mBluetoothHelper;
    private AttendanceLectureItem mLectureItem;
    private BluetoothHelper.BluetoothType mBluetoothType;
    private BluetoothHelper.BluetoothScanCallback mBluetoothCallBack;
    /**
     * Scan targets, appended by procTerminalType before the scan starts, read by
     * BeaconDiscoveryTask on a worker thread, and read again when building the is_correct_mac
     * value. The synchronized wrappers cover that cross-thread use.
     */
    private List<String> mScanTargetLocalNameArray = Collections.synchronizedList(new ArrayList<String>());
    private List<String> mScanTargetMacAddressArray = Collections.synchronizedList(new ArrayList<String>());

    /**
     * 출결타입 ( 0 : default   1 : 출석  2 : 지각 3: 퇴실 4 : 자동 5 : 부분 )
     */
    private int mAttendType;

    /**
     * 정보를 리스닝하기 위한 리스너..
     */
    private OnAttendResultListener mListener;

    //=============================< Fingerprint >=============================================================================================================================================================================================================================================================
    private KeyStore mKeyStore;
    /**
     * Keystore, key generator and cipher are all assigned in initFingerprint, and initCipher and
     * createKey depend on them, so initFingerprint has to run first.
     */
    private KeyGenerator mKeyGenerator;
    private Cipher mDefaultCipher;
    private FingerprintManager.CryptoObject mCryptoObject;
    private FingerprintManager mFingerprintManager;

    /**
     * Alias of the key that initCipher loads into mDefaultCipher, which is then wrapped into the
     * CryptoObject handed to the fingerprint helper.
     */
    static final String DEFAULT_KEY_NAME = "default_key";
    /**
     * Alias of a second key, created by initFingerprint with invalidation on new enrollment turned
     * off. Nothing else in this class reads it.
     */
    private static final String KEY_NAME_NOT_INVALIDATED = "key_not_invalidated";

    /**
     * One-shot flag for initCipher. On the first keystore or key error, initCipher deletes the
     * alias and retries once. Once the flag is set, any later error generates a fresh key directly
     * instead of retrying.
     */
    private boolean mRetryCipher;

    /**
     * Plain text that requestAttending encrypts into the "memo" parameter when the scan succeeded;
     * it is built once in the constructor.
     */
    private String mMemo;

    /**
     * 생성자
     *
     * @param context     컨텍스트
     * @param title       다이얼로그 타이틀
     * @param lectureItem 강좌 정보
     * @param attendType  출결요청타입 ( 1 : 출석, 2 : 지각, 3: 퇴실, 4 : 자동, 5 : 부분 )
     */
    public AttendanceCheckingDialog(Context context, String title, AttendanceLectureItem lectureItem, int attendType) {
        // requestWindowFeature has to come before setContentView, which init calls further down,
        // so the order of these two calls is fixed.
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mContext = context;
        mTitle = title;
        mAttendType = attendType;
        mLectureItem = lectureItem;

        // The Bluetooth adapter is switched on here, at construction time, so it has at least the
        // one-second init delay to come up before any scan starts.
        mBluetoothHelper = BluetoothHelper.getInstance();

        if (!mBluetoothHelper.bluetoothIsEnabled()) {
            mBluetoothHelper.enableBluetoothAdapter();
        }

        // Plain string concatenation with no separators. For example, user ID "s1", Android ID
        // "ab", lecture 10 and class 2 give "s1ab102". Because the left operand is a String, the
        // numbers are appended as text, not added together.
        mMemo = UserInformation.getInstance(getContext()).getUserID() + Setting.getInstance(getContext()).getAndroidID() + mLectureItem.lecture_no + mLectureItem.class_no;

        // init reads mLectureItem and mTitle, so it must run after those fields are assigned
        // above.
        init();
    }

    /**
     * 출결 결과에 대해 알리는 리스너 셋.
     *
     * @param listener 리스너
     */
    public void setOnAttendResultListener(OnAttendResultListener listener) {
        // Validation failures inside init call setPopupData while the constructor is still
        // running, before a listener can be bound. Only results from the delayed path onwards
        // reach a listener set here.
        ULog.e("출결 리스너 바인드");
        mListener = listener;
    }

    /**
     * 화면 초기화 함수
     */
    private void init() {
        /******** inflate & find Component *******/
        View v = LayoutInflater.from(getContext()).inflate(R.layout.attendance_checking_and_result_dialog, null);

        // Each view below is looked up once and kept in a field, because setPopupData and
        // completeAttendProcessing later refill the same views whichever path ends the attempt.
        mTitleTv = v.findViewById(R.id.attendance_dialog_title_tv);                                                   //타이틀
        mLectureNameTv = v.findViewById(R.id.attendance_check_dialog_result_lecture_nm_tv);                           //강좌명
        mAttendTimeTv = v.findViewById(R.id.attendance_check_dialog_result_time_tv);                                   //출결시간
        mAttendStateTv = v.findViewById(R.id.attendance_check_dialog_result_state_tv);                               //출결상태
        mAttendResultMsgTv = v.findViewById(R.id.attendance_check_dialog_result_message_tv);                           //출결 결과 메세지
        mAttendAutoAttendMsgTv = v.findViewById(R.id.attendance_check_dialog_auto_attend_message_tv);               //자동출결 결과 메세지

        mProgressSceneLL = v.findViewById(R.id.attendance_check_dialog_process_ll);                                   //처리중 씬 전환레이아웃
        mResultSceneLL = v.findViewById(R.id.attendance_check_dialog_result_ll);                                       //결과 씬 전환레이아웃
        mResultIconIv = v.findViewById(R.id.attendance_check_dialog_result_iv);                                        //결과 아이콘

        mConfirmBtn = v.findViewById(R.id.attendance_check_dialog_close_btn);                                         //닫기버튼

        mFingerprintSceneLL = v.findViewById(R.id.fingerprint_check_dialog_process_ll);                             //지문 씬 전환레이아웃
        mFingerprintStateIv = v.findViewById(R.id.fingerprint_icon_attend_iv);                                      //지문 아이콘
        mFingerprintStateTv = v.findViewById(R.id.fingerprint_text_attend_tv);                                      //지문 텍스트

        /******** set Component *******/
        mTitleTv.setText(TextUtils.isEmpty(mTitle) ? "" : mTitle);

        // Closing goes through the overridden dismiss, which also unregisters the
        // classic-Bluetooth receiver if one was registered.
        mConfirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The content view must be set before the early returns below, because those failure paths
        // write into the result views through setPopupData.
        setContentView(v);



        /******** 출결 가능 여부 검증 *******/
        //출석체크 및 기타 조건이 안되면 출석 처리 하지 않고 현재 에러 상태를 보여준다.
        ULog.e("[출결 가능 여부 검증]-------");
        ULog.e("attend_use_yn : " + mLectureItem.attend_use_yn);
        ULog.e("local_name size : " + (mLectureItem.local_name == null ? 0 : mLectureItem.local_name.size()));
        ULog.e("mac addr size : " + (mLectureItem.b_maddr == null ? 0 : mLectureItem.b_maddr.size()));
        ULog.e("ap_type : " + mLectureItem.ap_type);
        ULog.e("---------------------------");

        // Electronic attendance needs all of the following: attend_use_yn equal to "Y" (the
        // literal text "null" is rejected), at least one non-empty list of local names or MAC
        // addresses, and a non-empty ap_type. For example, an empty local_name list together with
        // a null b_maddr is rejected with no scan.
        if (TextUtils.isEmpty(mLectureItem.attend_use_yn) || mLectureItem.attend_use_yn.equalsIgnoreCase("null")
                || !mLectureItem.attend_use_yn.equalsIgnoreCase("Y")
                || (mLectureItem.local_name == null && mLectureItem.b_maddr == null)
                || ((mLectureItem.local_name == null || mLectureItem.local_name.size() == 0)
                        && (mLectureItem.b_maddr == null || mLectureItem.b_maddr.size() == 0))
                || TextUtils.isEmpty(mLectureItem.ap_type)) {
            // Failure is shown at once, and no delayed message is posted, so neither the
            // fingerprint step nor the scan runs for this dialog.
            setPopupData(R.drawable.x_red,
                    mLectureItem.curriculum_nm,
                    getContext().getString(R.string.error_unable_to_try_electric_attendance) + "\n" + (TextUtils.isEmpty(mTitle) ? "" : "(" + mTitle + ")") ,
                    getContext().getString(R.string.error_unable_electric_attendance),
                    null);

            return;
        }

        //퇴실 요청인데 퇴실 체크를 쓰지 않는 강좌이면 처리하지 않는다.
        if (mAttendType == 3
                && (TextUtils.isEmpty(mLectureItem.out_check_yn) || !mLectureItem.out_check_yn.equalsIgnoreCase("Y"))) {
            setPopupData(R.drawable.x_red,
                    mLectureItem.curriculum_nm,
                    getContext().getString(R.string.cannot_leave_attendance_state_tag) + "\n" + (TextUtils.isEmpty(mTitle) ? "" : "(" + mTitle + ")") ,
                    getContext().getString(R.string.cannot_leave_attendance_state_message),
                    null);

            return;
        }

        //현재 시간 비교 검증 완료후 블루투스 스캔을 진행한다.
        boolean isOK = checkAttendTimeRangeIsOK();
        mDelayHandler.sendMessageDelayed(Message.obtain(mDelayHandler, 0, isOK), DIALOG_INIT_DELAY);
    }

    /**
     * Changes only a normal ringer mode to vibrate; silent or already-vibrate modes are left
     * alone. procSearchBeacon calls it right before each scan.
     */
    public void setVibrateMode() {
        //진동모드설정
        AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);

        if (audioManager != null && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        }
    }

    /**
     * Created with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that builds the dialog. The message posted by init is therefore handled on that thread.
     */
    final Handler mDelayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            //시간의존재 여부 true false 를 받아온다.
            boolean timeRangeIsBelongToLecture = (boolean) msg.obj;

            if (timeRangeIsBelongToLecture) {
                UniversityInformation universityInformation = UniversityInformation.getInstance(getContext());

                // The fingerprint step is required only when the university setting is "Y", in any
                // letter case. An empty or any other value goes straight to the scan.
                String needFingerPrintYn = universityInformation.getFingerprintUseYN();

                ULog.e("needFingerPrintYn : " + needFingerPrintYn);

                if (!TextUtils.isEmpty(needFingerPrintYn) && needFingerPrintYn.equalsIgnoreCase("Y")) {
                    // 지문 인증을 해야하는 경우 인증 후 출석 처리
                    ULog.e("지문 인증 필요.");
                    doFingerprintCheck();
                } else {
                    // 지문 인증을 하지 않아도 되는 경우 바로 출석 처리
                    ULog.e("지문 인증 여부 정보가 없거나 지문 인증을 하지 않도록 설정되어 있음.");
                    doAttendancing();
                }
            } else {
                // Outside the allowed window, the result panel shows a time-range error, and no
                // fingerprint check or scan happens.
                setPopupData(R.drawable.x_red,
                        mLectureItem.curriculum_nm,
                        getContext().getString(R.string.error_not_in_lecture_time_range_tag) + "\n" + (TextUtils.isEmpty(mTitle) ? "" : "(" + mTitle + ")") ,
                        getContext().getString(R.string.error_not_in_lecture_time_range_message),
                        null);
            }
        }
    };

    //================================< 지문 인증 >=============================================================================================================================================================================================================================================================

    /**
     * Fingerprint Interface :
     * Start a fingerprint based login, if the fingerprint is recognized
     * onLoginSuccess is called.
     */
    @Override
    public void onAuthenticated() {
        //성공
        doAttendancing();
    }

    /**
     * Fingerprint Interface :
     * Interruption to the fingerprint verification error handling,
     * dialog or closed in doing some
     * onError is called.
     */
    @Override
    public void onError() {
        //실패
        ULog.e("지문 인식 실패3.");
    }

    /**
     * The fingerprint initialization.
     */
    private void initFingerprint() {
        // Any failure to obtain the keystore, key generator or cipher is rethrown as
        // RuntimeException. After that, a secure lock screen and an enrolled fingerprint are
        // checked before any key is created.
        ULog.e("fingerprint 초기화 개시");
        try {
            mKeyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (KeyStoreException e) {
            throw new RuntimeException("Failed to get an instance of KeyStore", e);
        }
        try {
            mKeyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new RuntimeException("Failed to get an instance of KeyGenerator", e);
        }
        try {
            // The AES/CBC/PKCS7 transformation matches the block mode and padding declared for the
            // keys in createKey and initCipher. A mismatch would make cipher.init reject the key.
            mDefaultCipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get an instance of Cipher", e);
        }

        KeyguardManager keyguardManager = mContext.getSystemService(KeyguardManager.class);
        FingerprintManager fingerprintManager = mContext.getSystemService(FingerprintManager.class);

        // Keys that require user authentication can only be generated when a secure lock screen
        // exists. That is why this check must pass before createKey is called below.
        if (!keyguardManager.isKeyguardSecure()) {
            // Show a message that the user hasn't set up a fingerprint or lock screen.
            AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
            dialog.setTitle(mContext.getString(R.string.dialog_tag));
            dialog.setMessage(mContext.getString(R.string.fingerprint_not_locked));
            dialog.setCancelable(false);
            dialog.setPositiveButton(mContext.getString(R.string.close), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    ((Activity) mContext).startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
                    dismiss();
                }
            });
            dialog.show();
            return;
        }

        try {
            // Check whether at least one fingerprint is registered
            if (!fingerprintManager.hasEnrolledFingerprints()) {
                // When no fingerprint is enrolled, the user is sent to the security settings, and
                // the dialog returns before creating keys, so no listening starts.
                AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                dialog.setTitle(mContext.getString(R.string.dialog_tag));
                dialog.setMessage(mContext.getString(R.string.fingerprint_not_registration));
                dialog.setCancelable(false);
                dialog.setPositiveButton(mContext.getString(R.string.close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ((Activity) mContext).startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
                        dismiss();
                    }
                });
                dialog.show();
                return;

            }
        } catch (SecurityException se) {
            // Unlike the two branches above, this branch does not return, so key creation below
            // still runs after the permission dialog is shown.
            AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
            dialog.setTitle(mContext.getString(R.string.dialog_tag));
            dialog.setMessage(mContext.getString(R.string.fingerprint_permission_rejected));
            dialog.setCancelable(false);
            dialog.setPositiveButton(mContext.getString(R.string.close), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dismiss();
                }
            });
            dialog.show();
        }

        // The first key is invalidated on new fingerprint enrollment; the second is created with
        // that invalidation turned off.
        createKey(DEFAULT_KEY_NAME, true);
        createKey(KEY_NAME_NOT_INVALIDATED, false);
        ULog.e("fingerprint 초기화 완료");
    }

    /**
     * Creates a symmetric key in the Android Key Store which can only be used after the user has
     * authenticated with fingerprint.
     *
     * @param keyName                          the name of the key to be created
     * @param invalidatedByBiometricEnrollment if {@code false} is passed, the created key will not
     *                                         be invalidated even if a new fingerprint is enrolled.
     *                                         The default value is {@code true}, so passing
     *                                         {@code true} doesn't change the behavior
     *                                         (the key will be invalidated if a new fingerprint is
     *                                         enrolled.). This parameter is only applied on
     *                                         Android N and above.
     */
    public void createKey(String keyName, boolean invalidatedByBiometricEnrollment) {
        // load(null) initializes the AndroidKeyStore instance, which must be done before any key
        // can be generated or read. The generated key needs user authentication before every use.
        try {
            mKeyStore.load(null);
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyName,
                    KeyProperties.PURPOSE_ENCRYPT |
                            KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);

            // Set the below item to true, if you want to make the key invalid when a new key is registered.
            // By default the setting is true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // setInvalidatedByBiometricEnrollment exists only from Android N, so on older
                // versions the platform default applies and the parameter has no effect.
                builder.setInvalidatedByBiometricEnrollment(invalidatedByBiometricEnrollment);
            }
            // The key generator is re-initialized with this alias's spec on every call, so
            // generateKey stores a key under the alias just built.
            mKeyGenerator.init(builder.build());
            mKeyGenerator.generateKey();
        } catch (NoSuchAlgorithmException
                | InvalidAlgorithmParameterException
                | CertificateException
                | IOException exc) {
            throw new RuntimeException(exc);
        }
    }

    /**
     * Initialize the Cipher instance with the created key in the {@link #createKey(String, boolean)}
     * method.
     *
     * @param key the key name to init the cipher
     * @return {@code true} if initialization is successful, {@code false} if the lock screen has
     * been disabled or reset after key generation, or if a fingerprint got enrolled after key
     * generation.
     */
    private boolean initCipher(Cipher cipher, String key) {
        // Loads the alias from the keystore and prepares the cipher for encryption. It returns
        // false only for a permanently invalidated key; every other recoverable path returns true.
        // doFingerprintCheck ignores the return value.
        try {
            mKeyStore.load(null);
            SecretKey secret_key = (SecretKey) mKeyStore.getKey(key, null);
            // A missing alias is recreated here without requiring user authentication and without
            // invalidation on enrollment. If generation fails, the error is only logged and
            // secret_key stays null when cipher.init is called.
            if (secret_key == null) {
                try {
                    KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(key,
                            KeyProperties.PURPOSE_ENCRYPT |
                                    KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                            .setUserAuthenticationRequired(false)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        builder.setInvalidatedByBiometricEnrollment(false);
                    }
                    mKeyGenerator.init(builder.build());
                    secret_key = mKeyGenerator.generateKey();
                } catch (Exception e) {
                    ULog.e("failed to make secret key : " + e.getMessage());
                }
            }
            cipher.init(Cipher.ENCRYPT_MODE, secret_key);
            return true;
        } catch (KeyPermanentlyInvalidatedException e) {
            return false;
        } catch (CertificateException | IOException
                | NoSuchAlgorithmException exception) {
            // Should never get here
            throw new RuntimeException("Failed to init Cipher", exception);
        } catch (KeyStoreException
                | InvalidKeyException
                | UnrecoverableKeyException e) {
            try {
                // On the first error, the alias is deleted and the method calls itself. On that
                // second pass getKey finds nothing, so the missing-key branch above generates a
                // replacement. Any later error skips the deletion.
                if (!mRetryCipher) {
                    mRetryCipher = true;
                    mKeyStore.deleteEntry(key);
                    return initCipher(cipher, key);
                } else {
                    // Once a retry has already happened, a new key that needs no authentication is
                    // generated directly under the same alias and used to initialize the cipher.
                    SecretKey secret_key = null;
                    try {
                        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(key,
                                KeyProperties.PURPOSE_ENCRYPT |
                                        KeyProperties.PURPOSE_DECRYPT)
                                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                                .setUserAuthenticationRequired(false)
                                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            builder.setInvalidatedByBiometricEnrollment(false);
                        }
                        mKeyGenerator.init(builder.build());
                        secret_key = mKeyGenerator.generateKey();
                    } catch (Exception keyException) {
                        ULog.e("failed to make secret key : " + e.getMessage());
                    }
                    cipher.init(Cipher.ENCRYPT_MODE, secret_key);
                    return true;
                }
            } catch (KeyStoreException | InvalidKeyException exception) {
                // A keystore or key error raised during the deletion or the second init is shown
                // as a Toast with the exception text, and the method still returns true.
                Toast.makeText(getContext(), exception.getMessage(), Toast.LENGTH_LONG).show();
                return true;
            }
        }
    }

    /**
     * Sets the crypto object to the fingerprint manager.
     *
     * @param cryptoObject authentication-related object. By passing {@link FingerprintManager.CryptoObject} objects to
     *                     FingerprintManager, it can be guaranteed that Android guarantees that manager operations
     *                     will not be affected by tampered with a third party. For example, for fingerprint management
     *                     applications, by linking the fingerprint event to the cryptographic operation using the key
     *                     protected by the device credentials, it is possible to ensure that a fingerprint event
     *                     will occur only immediately after a user has been authenticated with full password,
     *                     PIN <a>or</a> pattern (or other similarly strong method). In a similar way,
     *                     for certain fingerprint events (such as .onAuthenticationSucceeded) that can be authenticated,
     *                     it is possible to prevent re-sending previously intercepted future similar events.
     *                     It is possible.
     *
     *
     *                     FingerprintManager 으로 FingerprintManager 객체를 전송함으로써 기기 장치 등의 제삼자에
     *                     의한 손실을 방지가 가능하다. 예를들어 , 지문 관리 애플리케이션의 경우 , 기기의 인증정보
     *                     ( 패스워드 , PIN , 패턴 등 ) 으로 보호되어진 키를 사용하여 인증이 이루어지게 설정하면 ,
     *                     사용자가 암호화된 후에만 지문 이벤트가 발생하도록 할 수 있다.
     *                     인증별 결과를 프로세스 할 때 . 이전에 구현된 권한 부여 이벤트를 다시 사용하는것이
     *                     불가능하도록 만든다고 보면된다. ( 이 경우 이전에 도입 된 인가 이벤트는 암호화 구조 병목
     *                     으로 인해 다시 사용할 수 없다.)
     */
    public void setCryptoObject(FingerprintManager.CryptoObject cryptoObject) {
        // Stored for doFingerprintCheck, which passes it to the fingerprint helper's
        // startListening.
        mCryptoObject = cryptoObject;
    }

    /**
     * Treats the attempt as already authenticated, so the flow goes straight into doAttendancing
     * exactly as a successful fingerprint match would.
     */
    private void skipFingerprintCheck() {

        onAuthenticated();

    }

    private void doFingerprintCheck() {

        // The fingerprint API and checkSelfPermission exist only from Android M. Older devices
        // skip the check and go directly to the scan.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            skipFingerprintCheck();

        } else if (mContext.checkSelfPermission(Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {

            // 지문 인식 장치가 있는지 확인 한다
            try {
                // A failure to obtain the fingerprint service is treated like missing hardware: a
                // short Toast is shown and attendance continues without a fingerprint.
                mFingerprintManager = mContext.getSystemService(FingerprintManager.class);
            } catch (Exception e) {
                Toast.makeText(getContext(), "No Fingerprint Hardware", Toast.LENGTH_SHORT).show();
                skipFingerprintCheck();
                return;
            }

            // A device with no fingerprint sensor is not blocked; it attends without
            // authentication, the same as on a university that does not require it.
            if (mFingerprintManager == null || !mFingerprintManager.isHardwareDetected()) {
                // 지문 인식 장치가 없으면 바로 출석 처리한다.
                skipFingerprintCheck();
            } else if (!mFingerprintManager.hasEnrolledFingerprints()) {
                //지문 등록이 안되어 있을때
                AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                // A sensor with no enrolled fingerprint ends the attempt: closing this alert
                // dismisses the attendance dialog without scanning.
                dialog.setCancelable(false);

                dialog.setTitle(mContext.getString(R.string.dialog_tag));
                dialog.setMessage(mContext.getString(R.string.fingerprint_not_registration));
                dialog.setPositiveButton(mContext.getString(R.string.close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                });
                dialog.show();
            } else {
                // The fingerprint panel replaces the progress panel while listening.
                // doAttendancing swaps them back once authentication succeeds.
                mFingerprintSceneLL.setVisibility(View.VISIBLE);
                mProgressSceneLL.setVisibility(View.GONE);

                // Set up the crypto object for later. The object will be authenticated by use
                // of the fingerprint.
                initFingerprint();

                initCipher(mDefaultCipher, DEFAULT_KEY_NAME);

                // The CryptoObject wraps the same cipher that initCipher just initialized, so the
                // fingerprint match is tied to that key.
                setCryptoObject(new FingerprintManager.CryptoObject(mDefaultCipher));

                // The helper updates the given icon and text views, and calls back into this
                // dialog. onAuthenticated continues into doAttendancing, while onError only logs.
                mFingerprintUiHelper = new FingerprintUiHelper(mFingerprintManager, mFingerprintStateIv, mFingerprintStateTv, this);

                ULog.e("지문 센서 사용 가능, 리스닝 개시");
                if (mDefaultCipher != null) {
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // Exceptions from starting to listen are only logged. In that case the
                            // fingerprint panel stays up with no authentication in progress.
                            mFingerprintUiHelper.startListening(mCryptoObject);
                        }
                    } catch (Exception e) {
                        ULog.e("fingerprint exception : " + e.getMessage());
                    }   //catch
                }   //if mDefault
            }   //hasEnrolledFingerprints
        }   //checkSelfPermission
    }

    @Override
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        // Any fingerprint listening started by doFingerprintCheck is stopped at this point, before
        // the listener is passed on to the base dialog. Exceptions from stopping are only logged.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (mFingerprintUiHelper != null) {
                    mFingerprintUiHelper.stopListening();
                }
            }
        } catch (Exception e) {
            ULog.e("fingerprint exception : " + e.getMessage());
        }

        super.setOnDismissListener(listener);
    }

    /**
     * 출석체킹 실제 프로세스 부분.
     */
    private void doAttendancing() {
        try {
            // Switches back to the progress panel, which covers the case of arriving here from the
            // fingerprint panel after onAuthenticated.
            mFingerprintSceneLL.setVisibility(View.GONE);
            mProgressSceneLL.setVisibility(View.VISIBLE);

            //단말 타입을 얻어온다.
            procTerminalType();

            //콜백 매소드 생성(블루투스 관련 기능을 미리 생성한다)
            initCallBack();

            //비컨 정보 조사(자동출석체크 시작)
            procSearchBeacon();
        } catch (Exception e) {
            ULog.e("[오류] 출석 실패 : " + e.getMessage());
            // Any exception becomes message 4 half a second later. For example, an ap_type of "X"
            // makes procTerminalType throw with the unknown-terminal text, which then appears as
            // the body of an error popup.
            mBeaconResultHandler.sendMessageDelayed(Message.obtain(mBeaconResultHandler, 4, e.getMessage()), 500L);
        }
    }

    /**
     * 출결 완료후 처리 메소드
     *
     * @param attendanceCode 출결 코드
     * @param resultCode     서버에서 내려오는 결과코드값
     * @param requestDate    출석 요청시간
     * @param attendList     자동 출석 결과
     */
    private void completeAttendProcessing(int attendanceCode, String resultCode, String requestDate, JSONArray attendList) {
        //UI 에 결과치를 적용하고, Alert 계열의 창에 UI 에 적용된 결과치를 보여준다.

        mProgressSceneLL.setVisibility(View.GONE);
        // Codes 1, 4 and 5 get the green check, code 2 gets the red check, and every other code,
        // including 0 and 3, gets the red X.
        mResultSceneLL.setVisibility(View.VISIBLE);

        switch (attendanceCode) {
            case 1:                //출석
            case 4:                //자동출석
            case 5:                //부분 출석
                mResultIconIv.setImageResource(R.drawable.check_green);
                break;

            case 2:                //지각
                mResultIconIv.setImageResource(R.drawable.check_red);
                break;

            default:                                        //그외는 다 결석으로 처리한다.
                mResultIconIv.setImageResource(R.drawable.x_red);
                break;
        }

        mLectureNameTv.setText(mLectureItem.curriculum_nm);


        // Needs at least 14 digits; any further characters are ignored. The digits
        // "12345678901234" are shown as "1234-56-78 90:12:34", and anything shorter or non-numeric
        // shows "-".
        if (!TextUtils.isEmpty(requestDate) && TextUtils.isDigitsOnly(requestDate) && requestDate.length() >= 14) {
            String date = requestDate.substring(0, 4)
                    + "-" + requestDate.substring(4, 6)
                    + "-" + requestDate.substring(6, 8)
                    + " " + requestDate.substring(8, 10)
                    + ":" + requestDate.substring(10, 12)
                    + ":" + requestDate.substring(12, 14);

            mAttendTimeTv.setText(date);
        } else {
            mAttendTimeTv.setText("-");
        }

        // The state text comes from the attendance code, with the title appended in parentheses.
        // The message text is looked up from the server's "value" string.
        String state = CommonUtil.getStringFromAttendCode(getContext(), attendanceCode) + (TextUtils.isEmpty(mTitle) ? "" : (" (" + mTitle + ")"));
        String message = CommonUtil.getResultMsgResFromResultString(resultCode, getContext());

        mAttendStateTv.setText(state);
        mAttendResultMsgTv.setText("\n" + message);


        // The per-period breakdown is shown only when the server returned more than one entry. A
        // single entry, a null list or an empty list hides the detail view.
        if (attendList != null && attendList.length() > 1) {
            StringBuilder log = new StringBuilder(getContext().getString(R.string.lecture_auto_attend_detail_tag) + "\n\n");

            for (int i = 0; i < attendList.length(); i++) {
                // A non-object entry makes optJSONObject return null, and the exception from
                // dereferencing it propagates up to requestAttending's catch, which shows the
                // network-error popup.
                int classNo = attendList.optJSONObject(i).optInt("class_no");
                int resultItem = attendList.optJSONObject(i).optInt("attend_type");

                String result = getContext().getString(R.string.failed);

                // Maps each entry's attend_type to a label: 2 late, 1 or 4 attended, 3 absent. Any
                // other value, including 0, keeps the "failed" label.
                switch (resultItem) {
                    case 2:             //지각
                        result = getContext().getString(R.string.lecture_late_tag);
                        break;


                    case 1:             //출석
                    case 4:             //자동출결
                        result = getContext().getString(R.string.lecture_attend_tag);
                        break;

                    case 3:             //결석
                        result = getContext().getString(R.string.lecture_absent_tag);
                        break;

                    case 0:             //실패
                    default:
                        break;
                }

                // Each line reads "<class_no> <period tag> : <result>", for example "3 <period
                // tag> : <absent tag>". A newline is added between entries but not after the last
                // one.
                log.append(classNo + " " + getContext().getString(R.string.lecture_gyosi_tag) + " : " + result);

                if (i < attendList.length() - 1) {
                    log.append("\n");
                }
            }

            // Every occurrence of the absent label inside the built text is colored red.
            CommonUtil.setSpanColoredString(mAttendAutoAttendMsgTv, log.toString(), getContext().getString(R.string.lecture_absent_tag), Color.RED);
            mAttendAutoAttendMsgTv.setVisibility(View.VISIBLE);
        } else {
            mAttendAutoAttendMsgTv.setText("");
            mAttendAutoAttendMsgTv.setVisibility(View.GONE);
        }

        // Only this completion path calls onAttendProcFinish. Popups from setPopupData report
        // onAttendResult alone, with code -1.
        if (mListener != null) {
            mListener.onAttendResult(attendanceCode, mLectureItem.curriculum_nm +state + message);
            mListener.onAttendProcFinish(mLectureItem.lecture_no, mAttendType, attendanceCode, mLectureItem.class_no, mLectureItem.cur_week);
        }
    }

    /**
     * 출석체크 처리가 가능한 시점인지 아닌지 판별해주는 메소드
     */
    private boolean checkAttendTimeRangeIsOK() {

        //시작시간, 지각시간, 결석시간이 없을때는 오류를 기록하고 시간 검증을 생략한다.
        if (TextUtils.isEmpty(mLectureItem.start_time) || TextUtils.isEmpty(mLectureItem.end_time)
                || TextUtils.isEmpty(mLectureItem.attend_smin) || TextUtils.isEmpty(mLectureItem.attend_emin)) {
            // If any base time value is missing, the check returns true. That lets the attempt
            // continue without limiting it to a time window.
            ULog.e("[오류] 출결 허용범위시간계산을 위한 값이 없습니다."
                    + !TextUtils.isEmpty(mLectureItem.start_time)
                    + " / " + !TextUtils.isEmpty(mLectureItem.end_time)
                    + " / " + !TextUtils.isEmpty(mLectureItem.attend_smin)
                    + " / " + !TextUtils.isEmpty(mLectureItem.attend_emin));

            return true;
        }

        try {
            //현재시간 설정 (비교용)
            Date nowTime = new Date();

            //기간 설정용
            Date startTime = null;
            Date endTime = null;


            // Leave window is [end − out_smin, end + out_emin] on today's date. For example, an
            // end time of 15:00 with out_smin 10 and out_emin 20 gives 14:50 to 15:20. Missing or
            // non-numeric leave values reject the request, unlike missing base values.
            if (mAttendType == 3) {
                if (TextUtils.isEmpty(mLectureItem.out_smin)
                        || TextUtils.isEmpty(mLectureItem.out_emin)
                        || !TextUtils.isDigitsOnly(mLectureItem.out_smin)
                        || !TextUtils.isDigitsOnly(mLectureItem.out_emin)) {
                    ULog.e("[오류] 퇴실 허용범위시간계산을 위한 값이 없습니다.");

                    return false;
                }

                // Converts minutes to milliseconds: 10 minutes gives 10 × 60 × 1000 = 600000.
                long outSubMillis = Integer.parseInt(mLectureItem.out_smin) * 60 * 1000;
                long outAddMillis = Integer.parseInt(mLectureItem.out_emin) * 60 * 1000;

                //시작과 끝의 시간을 구한다.(날짜를 현재날짜로 셋팅함)
                Calendar endCalendar = Calendar.getInstance();
                endCalendar.setTime(new Date());
                // end_time is expected as "HH:mm" and is split on the colon. Hour and minute are
                // placed on today's date, seconds are zeroed, and milliseconds keep the current
                // value.
                endCalendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(mLectureItem.end_time.split(":")[0]));
                endCalendar.set(Calendar.MINUTE, Integer.parseInt(mLectureItem.end_time.split(":")[1]));
                endCalendar.set(Calendar.SECOND, 0);

                startTime = new Date(endCalendar.getTimeInMillis() - outSubMillis);
                endTime = new Date(endCalendar.getTimeInMillis() + outAddMillis);

            } else if (mAttendType == 2) {
                //결석 시간과 시작시간을 구한다.
                long attendSubMillis = Integer.parseInt(mLectureItem.attend_smin) * 60 * 1000;
                long attendAddMillis = Integer.parseInt(mLectureItem.attend_emin) * 60 * 1000;

                //시작과 끝의 시간을 구한다.(날짜를 현재날짜로 셋팅함)
                Calendar startCalendar = Calendar.getInstance();
                startCalendar.setTime(new Date());
                startCalendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(mLectureItem.start_time.split(":")[0]));
                startCalendar.set(Calendar.MINUTE, Integer.parseInt(mLectureItem.start_time.split(":")[1]));
                startCalendar.set(Calendar.SECOND, 0);

                Calendar endCalendar = Calendar.getInstance();
                endCalendar.setTime(new Date());
                endCalendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(mLectureItem.end_time.split(":")[0]));
                endCalendar.set(Calendar.MINUTE, Integer.parseInt(mLectureItem.end_time.split(":")[1]));
                endCalendar.set(Calendar.SECOND, 0);

                startTime = new Date(startCalendar.getTimeInMillis() - attendSubMillis);
                endTime = new Date(endCalendar.getTimeInMillis() + attendAddMillis);


            } else {
                //출석 메뉴가 들어왔다면 출석과 지각 시간범위가 맞는지를 비교검증한다.
                //결석 시간과 시작시간을 구한다.
                long attendSubMillis = Integer.parseInt(mLectureItem.attend_smin) * 60 * 1000;
                // These parses keep no value. A non-numeric attend_emin or a missing or
                // non-numeric later_min throws here, lands in the catch at the end, and makes the
                // method return true.
                Integer.parseInt(mLectureItem.attend_emin);
                Integer.parseInt(mLectureItem.later_min);


                //시작과 끝의 시간을 구한다.(날짜를 현재날짜로 셋팅함)
                Calendar startCalendar = Calendar.getInstance();
                startCalendar.setTime(new Date());
                startCalendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(mLectureItem.start_time.split(":")[0]));
                startCalendar.set(Calendar.MINUTE, Integer.parseInt(mLectureItem.start_time.split(":")[1]));
                startCalendar.set(Calendar.SECOND, 0);

                startTime = new Date(startCalendar.getTimeInMillis() - attendSubMillis);

                Calendar endCalendar = Calendar.getInstance();
                endCalendar.setTime(new Date());
                endCalendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(mLectureItem.end_time.split(":")[0]));
                endCalendar.set(Calendar.MINUTE, Integer.parseInt(mLectureItem.end_time.split(":")[1]));
                endCalendar.set(Calendar.SECOND, 0);

                //결석 시간은 퇴실시간과 동일하게 맞춘다.
                long attendAddMillis = (TextUtils.isEmpty(mLectureItem.out_emin) ? 0 : Integer.parseInt(mLectureItem.out_emin)) * 60 * 1000;

                endTime = new Date(endCalendar.getTimeInMillis() + attendAddMillis);
            }

            //날짜 표기방법(HH:mm)
            @SuppressLint("SimpleDateFormat")
            SimpleDateFormat simpleDate = new SimpleDateFormat("HH:mm");

            // before and after are strict comparisons, so a current time exactly equal to either
            // bound counts as inside the window.
            if (nowTime.before(startTime) || nowTime.after(endTime)) {
                ULog.i("현재 시간이 강좌의 출석허용 범위 밖에 있음, " + simpleDate.format(startTime) + " ~ " + simpleDate.format(endTime) + " 안에 있어야함");
                return false;
            } else {
                ULog.i("현재 시간이 강좌의 출석허용 범위 안에 있음, " + simpleDate.format(startTime) + " ~ " + simpleDate.format(endTime));
                return true;
            }

        } catch (Exception e) {
            ULog.e("[오류] 날짜 데이터 비교 실패 : " + e.getMessage());
        }

        // Reached when any parse or split fails, for example an end_time with no colon. The
        // attempt is then allowed to continue, as with missing values.
        return true;
    }


    //===================================< 서버 연동 >================================================================================================================================================================================================================================================================

    /**
     * 출석체크를 위한 서버 요청
     *
     * @param resultCode 블루투스 스캔후 결과값
     * @param foundBluetoothDevices    블루투스 스캔된 결과
     */
    private synchronized void requestAttending(final int resultCode, final FoundBluetoothDevices foundBluetoothDevices) {

        // Sent as a POST to the university base URL taken from UniversityInformation. The form
        // fields come from getParams below.
        String url = UniversityInformation.getInstance(getContext()).getUniversityUrl() + "/sacApp2/attendCheck.do";
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    ULog.i("responseAttending : " + response.toString());

                    if (!TextUtils.isEmpty(response)) {
                        JSONObject object = new JSONObject(response);

                        // Result 1 is a completed attendance, passed on with the code, message and
                        // 14-digit time. Results 0 and 2 show an error popup.
                        int result = object.optInt("result");

                        switch (result) {
                            case 1:
                                String message = object.optString("value");
                                int attendType = object.optInt("attend_type");
                                String curDateTime = object.optString("attend_time");
                                JSONArray attendResultArr = object.optJSONArray("attend_result_list");

                                // The server's "value" string goes into the resultCode slot, where
                                // completeAttendProcessing turns it into the displayed message.
                                completeAttendProcessing(attendType, message, curDateTime, attendResultArr);
                                break;

                            case 0:
                                message = object.optString("value");

                                if (!TextUtils.isEmpty(message)) {
                                    // An invalid token or a phone mismatch logs the user out: the
                                    // dialog closes, stored user data is cleared, and registration
                                    // opens as a fresh task. The cast requires an Activity
                                    // context, which is then finished.
                                    if ("error.api.tokeninvalid".equalsIgnoreCase(message) || "error.api.incorrect_phone".equalsIgnoreCase(message)) {
                                        dismiss();
                                        Toast.makeText(getContext(), CommonUtil.getResultMsgResFromResultString(message, getContext()), Toast.LENGTH_SHORT).show();
                                        UserInformation.getInstance(getContext()).clearData();

                                        Intent intent = new Intent(getContext(), RegistStudActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                        mContext.startActivity(intent);
                                        ((Activity) mContext).finish();

                                    } else {
                                        setPopupData(R.drawable.x_red,
                                                mLectureItem.curriculum_nm,
                                                getContext().getString(R.string.error_failed_to_attendance) + "\n" + (TextUtils.isEmpty(mTitle) ? "" : "(" + mTitle + ")"),
                                                CommonUtil.getResultMsgResFromResultString(message, getContext()),
                                                null);
                                    }

                                }
                                break;

                            case 2:
                                message = object.optString("value");

                                setPopupData(R.drawable.x_red,
                                        mLectureItem.curriculum_nm,
                                        getContext().getString(R.string.error_failed_to_attendance) + "\n" + (TextUtils.isEmpty(mTitle) ? "" : "(" + mTitle + ")"),
                                        CommonUtil.getResultMsgResFromResultString(message, getContext()),
                                        null);
                                break;
                        }
                    }   //if !TextUtils.isEmpity(response)
                } catch (Exception e) {
                    // Covers JSON parse errors and exceptions thrown inside
                    // completeAttendProcessing; the exception text is shown as the error code.
                    showErrorResponse(e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ULog.e("출석 네트워크 에러 : " + error.getMessage());

                //네트워크가 살아있으면 체크 서버에서 시간을 받아 로그 기록 절차를 밟는다.
                if (isNetworkAvailable()) {
                    ULog.e("network available");
                    checkNetworkAreAlive("https://check.example/api/ucheck/date/get.do", foundBluetoothDevices);
                } else {
                    showErrorResponse("network not available");
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {

                String memo;

                // requestAttending is called only from message 0 of mBeaconResultHandler, so here
                // resultCode is 0 and the memo is the encrypted form of mMemo.
                if (resultCode == 0) {
                    try {
                        // Key text and IV are read from IntroInformation byte arrays decoded as
                        // UTF-8. The memo is encrypted with them and then hex-encoded using
                        // Guava's base16, which gives uppercase hexadecimal.
                        String keyText = new String(IntroInformation.getInstance().getIntroImage2(), Charset.forName("UTF-8"));
                        String iv = new String(IntroInformation.getInstance().getIntroImageName(), Charset.forName("UTF-8"));

                        Key key = AESHelper.makeKey(keyText);

                        ByteArrayOutputStream encryptedBuffer = new ByteArrayOutputStream();

                        AESHelper.encrypt(key, iv, mMemo.getBytes(Charset.forName("UTF-8")), encryptedBuffer);
                        memo = BaseEncoding.base16().encode(encryptedBuffer.toByteArray());

                        encryptedBuffer.close();
                    } catch (Exception e) {
                        memo = "1234567890abcdefghij";
                    }
                } else {
                    memo = "LocationCheckFail";
                }

                Map<String, String> param = new HashMap<>();
                // Lecture and class numbers, room and week come from the lecture item, and the
                // token comes from the stored user information.
                param.put("lno", String.valueOf(mLectureItem.lecture_no));
                param.put("token", UserInformation.getInstance(getContext()).getToken());

                param.put("cno", String.valueOf(mLectureItem.class_no));
                param.put("memo", memo);

                param.put("room_cd", mLectureItem.room_cd);
                param.put("lecture_week", String.valueOf(mLectureItem.cur_week));

                //** 출결타입, 강좌분반코드는 정보에서 바로 활용하도록함 **
                param.put("attend_request_type", String.valueOf(mAttendType));
                param.put("lecture_type", String.valueOf(mLectureItem.lecture_type));

                //루팅 정보
                param.put("is_rooted", RootUtil.isDeviceRooted() ? "Y" : "N");

                //로케일 정보
                param.put("locale", CommonUtil.getDeviceLanguage(getContext()));

                // These two keys are always present and always empty on this online path.
                param.put("err_date", "");
                param.put("auth_code", "");

                try {
                    // If the network info cannot be read, the key is simply left out of the form.
                    param.put("network_info", CommonUtil.getNetworkInfo(getContext()));
                } catch (Exception e) {
                    ULog.e("failed to found user network info");
                }

                try {
                    // init already rejected an empty ap_type, so this block runs. An exception
                    // partway through, such as a null foundBluetoothDevices, leaves out the keys
                    // that come after it while the earlier ones are still sent.
                    if (!TextUtils.isEmpty(mLectureItem.ap_type)) {
                        //타입 판독불가시 주변기기는 ""보냄
                        param.put("ap_type", mLectureItem.ap_type == null ? "" : mLectureItem.ap_type);

                        //localname이 없을때 local_name은 ""값을 보냄
                        param.put("local_name", foundBluetoothDevices.localName == null ? "" : foundBluetoothDevices.localName);

                        //블루투스 핸드폰 자체 형상에 대한 Rssi 값
                        param.put("rssi", foundBluetoothDevices.rssi == null ? "" : foundBluetoothDevices.rssi);
                        param.put("tx_power", String.valueOf(foundBluetoothDevices.txPowerLv));

                        // Battery life is reported only for "B" terminals, using "-1" when it is
                        // unknown. Every other terminal type sends "-1".
                        if (!TextUtils.isEmpty(mLectureItem.ap_type) && mLectureItem.ap_type.equalsIgnoreCase("B")) {
                            param.put("bc_battery_life", foundBluetoothDevices.batteryLife == null ? "-1" : foundBluetoothDevices.batteryLife);
                        } else {
                            //자신임무 값이기에 -1
                            param.put("bc_battery_life", "-1");
                        }

                        // The "30" keys are used only when the phone lacks BLE and the terminal is
                        // not "B"; every other case uses the "40" keys. For example, a non-BLE
                        // phone near a "D" terminal sends bc_maddr30, while any phone near a "B"
                        // terminal sends bc_maddr40.
                        if (!getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
                                && !mLectureItem.ap_type.equalsIgnoreCase("B")) {
                            //BLE 미지원 단말
                            param.put("bc_maddr30", foundBluetoothDevices.bluetoothMac == null ? "" : foundBluetoothDevices.bluetoothMac);            //Bluetooth Mac 주소
                            param.put("bc_uuid30", foundBluetoothDevices.uuid == null ? "" : foundBluetoothDevices.uuid);                               //Bluetooth UUID
                            param.put("bc_major30", String.valueOf(foundBluetoothDevices.major));                                                       //Bluetooth Major
                            param.put("bc_minor30", String.valueOf(foundBluetoothDevices.minor));                                                       //Bluetooth Minor
                        } else {
                            //BLE 지원 단말
                            param.put("bc_maddr40", foundBluetoothDevices.bluetoothMac == null ? "" : foundBluetoothDevices.bluetoothMac);        //Bluetooth Mac 주소
                            param.put("bc_uuid40", foundBluetoothDevices.uuid == null ? "" : foundBluetoothDevices.uuid);                               //Bluetooth UUID
                            param.put("bc_major40", String.valueOf(foundBluetoothDevices.major));                                                       //Bluetooth Major
                            param.put("bc_minor40", String.valueOf(foundBluetoothDevices.minor));                                                       //Bluetooth Minor
                        }

                        //지정된 맥주소이거나 P_ 단말이면 Y, 아니면 N, 체크할 수 없는 경우 U
                        String isCorrectMac = "";
                        if (mScanTargetMacAddressArray != null && mScanTargetMacAddressArray.size() > 0
                                && !TextUtils.isEmpty(foundBluetoothDevices.bluetoothMac) && !TextUtils.isEmpty(foundBluetoothDevices.localName)) {
                            if (mScanTargetMacAddressArray.contains(foundBluetoothDevices.bluetoothMac) || foundBluetoothDevices.localName.startsWith("P_")) {
                                isCorrectMac = "Y";
                            } else {
                                isCorrectMac = "N";
                            }
                        } else {
                            isCorrectMac = "U";
                        }
                        param.put("is_correct_mac", isCorrectMac);
                    }
                } catch (Exception e) {
                    ULog.e("[오류] 파라메터 오류 : " + e.getMessage());
                }

                return param;
            }
        };

        // The retry policy and the request queue both come from BaseRequestableDialog; the two
        // requests in this class share them.
        request.setRetryPolicy(getRequestPolicy());
        getRequestQueue().add(request);
    }

    private void showErrorResponse(String errCode) {
        // Every failure routed here uses the same headline; only the error code line differs, such
        // as the exception text or "not in time".
        setPopupData(R.drawable.x_red,
                mLectureItem.curriculum_nm,
                getContext().getString(R.string.error_failed_to_attendance) + "\n" + (TextUtils.isEmpty(mTitle) ? "" : "(" + mTitle + ")"),
                getContext().getString(R.string.network_error) + "\nErrorCode : " + errCode,
                null);
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        // A network that is still connecting counts as available, which is enough to try the time
        // server.
        return (activeNetwork != null) && activeNetwork.isConnectedOrConnecting();
    }

    private void checkNetworkAreAlive(String url, final FoundBluetoothDevices foundBluetoothDevices) {

        ULog.e("checkNetworkAreAlive 확인 개시");
        // An empty URL returns silently, leaving the progress panel as it is.
        if (TextUtils.isEmpty(url)) {
            return;
        }

        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject result = new JSONObject(response);
                        // The time server must answer with result 1 and a non-empty "value". That
                        // value is expected to be a yyyyMMddHHmmss time string, which
                        // makeReverseAttendData parses.
                        if (result.optInt("result") != 1) {
                            showErrorResponse("not in time");
                        } else {
                            String serverDate = result.optString("value");

                            ULog.e("체크 서버 정상 응답 : " + url);

                            if (!TextUtils.isEmpty(serverDate)) {
                                ULog.e("수신된 서버 시간 : " + serverDate);

                                //자동처리 출석로그 기록 및 등록 절차 밟기.
                                makeReverseAttendData(foundBluetoothDevices, serverDate);
                            } else {
                                showErrorResponse("not in time");
                            }
                        }
                    } catch (Exception e) {
                        showErrorResponse(e.getMessage());
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("LCK", "체크서버 오류 응답 onErrorResponse " + error.getMessage());
                // A failure to reach the time server ends the attempt with the network-error popup
                // and writes no log.
                showErrorResponse(error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> param = new HashMap<>();
                try {
                    UniversityInformation universityInformation = UniversityInformation.getInstance(getContext());
                    String universityCode = universityInformation.getUniversityCode();

                    // A missing university code is sent as "unknown" rather than leaving the key
                    // out.
                    if (TextUtils.isEmpty(universityCode)) {
                        universityCode = "unknown";
                    }

                    param.put("university_code", universityCode);
                } catch (Exception ignored) {
                }

                return param;
            }
        };

        request.setRetryPolicy(getRequestPolicy());
        getRequestQueue().add(request);
    }

    private void makeReverseAttendData(final FoundBluetoothDevices foundBluetoothDevices, final String serverTime) {
        //로그 기록에 대한 대화상자 표기
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        // The alert cannot be cancelled, so the user has to pick either confirm, which writes the
        // log, or cancel, which closes the whole attendance dialog.
        dialog.setCancelable(false);
        dialog.setTitle(getContext().getString(R.string.dialog_tag));

        // The server time is parsed as yyyyMMddHHmmss and reformatted as yyyy-MM-dd HH:mm:ss. A
        // string that does not parse skips the alert and shows the error popup with the parse
        // message.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

        try {
            Date serTime = simpleDateFormat.parse(serverTime);
            simpleDateFormat.applyPattern("yyyy-MM-dd HH:mm:ss");

            String lectureName = mLectureItem.curriculum_nm;
            String dataTime = simpleDateFormat.format(serTime);

            // The lecture name and formatted time are joined with a newline and inserted into the
            // single placeholder of the message resource.
            dialog.setMessage(String.format(getContext().getString(R.string.attendance_log_save_dialog_default_message), lectureName + "\n" + dataTime));
            dialog.setPositiveButton(getContext().getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Both outcomes pass the raw server time to setPopupData, which reformats it.
                    // The result panel therefore shows the server's time, not the device's.
                    if (writeLog(foundBluetoothDevices, serverTime)) {
                        ULog.i("출석체크 실패시 로그 기록 성공");
                        setPopupData(R.drawable.check_gray,
                                mLectureItem.curriculum_nm,
                                getContext().getString(R.string.attendance_log_saved) + "\n" + (TextUtils.isEmpty(mTitle) ? "" : "(" + mTitle + ")"),
                                getContext().getString(R.string.attendance_log_save_complete),
                                serverTime);
                    } else {
                        ULog.e("[오류] 출석체크 실패시 로그 기록 실패");
                        setPopupData(R.drawable.x_red,
                                mLectureItem.curriculum_nm,
                                getContext().getString(R.string.attendance_log_saved_failed) + "\n" + (TextUtils.isEmpty(mTitle) ? "" : "(" + mTitle + ")"),
                                getContext().getString(R.string.attendance_log_save_failed),
                                serverTime);
                    }
                }
            });
            dialog.setNegativeButton(getContext().getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dismiss();
                }
            });
            dialog.show();
        } catch (Exception e) {
            ULog.e("failed to parse date : " + e.getMessage());
            showErrorResponse(e.getMessage());
        }
    }

    /**
     * 팝업창으로 정보를 보여주게되면
     * 이 매소드를 호출.
     *
     * @param iconResId 대화상자 아이콘
     * @param tag       강좌 이름 (대화상자타이틀과 동일한 명칭)
     * @param title     강좌 출석 타이틀
     * @param body      출석결과 메세지본문
     * @param date      표기할 날짜 (null 입력해도됨)
     */
    @SuppressLint("SimpleDateFormat")
    private void setPopupData(final int iconResId, final String tag, final String title, final String body, final String date) {
        //대화상자를 받는다

        mProgressSceneLL.setVisibility(View.GONE);
        // Like completeAttendProcessing, this hides the progress panel and shows the result panel.
        // Whichever of the two runs last decides what the user sees.
        mResultSceneLL.setVisibility(View.VISIBLE);

        mResultIconIv.setImageResource(iconResId);
        mLectureNameTv.setText(tag);

        mAttendStateTv.setText(title);
        mAttendResultMsgTv.setText("\n" + body);

        // A given date must be in yyyyMMddHHmmss form and is shown reformatted; an unparsable one
        // shows "unknown". With no date, the current device time is shown instead.
        if (!TextUtils.isEmpty(date)) {
            try {
                SimpleDateFormat simpleDate = new SimpleDateFormat("yyyyMMddHHmmss");
                Date serverTime = simpleDate.parse(date);

                simpleDate.applyPattern("yyyy-MM-dd HH:mm:ss");
                mAttendTimeTv.setText(simpleDate.format(serverTime));
            } catch (Exception e) {
                mAttendTimeTv.setText("unknown");
            }
        } else {
            @SuppressLint("SimpleDateFormat")
            SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            mAttendTimeTv.setText(simpleDate.format(new Date()));
        }

        if (mListener != null) {
            // Every popup reports code -1, with the tag, title and body concatenated without
            // separators.
            mListener.onAttendResult(-1, tag + title + body);
        }
    }

    //================================< 회사 클래스 및 콜백 >=============================================================================================================================================================================================================================================================
    private void initCallBack() {
        //블루투스 스캔 콜백 생성.
        if (mBluetoothCallBack == null) {
            // Created only once per dialog. It takes mBluetoothType, which procTerminalType must
            // already have set, along with the currently connected state from the helper.
            mBluetoothCallBack = new BluetoothHelper.BluetoothScanCallback(mBluetoothType, mBluetoothHelper.getCurrentlyConnected(), getContext());
        }
    }

    private void procSearchBeacon() {
        setVibrateMode();

        // The three integers passed to execute are not read by doInBackground; the scan is driven
        // entirely by the callback's type.
        BeaconDiscoveryTask bTask = new BeaconDiscoveryTask(mBluetoothCallBack);
        bTask.execute(0, 0, 0);
    }

    @SuppressLint("StaticFieldLeak")
    public class BeaconDiscoveryTask extends AsyncTask<Integer, Integer, Pair<Integer, FoundBluetoothDevices>> {
        /**
         * This is the same callback object as mBluetoothCallBack; the NORMAL branch registers its
         * broadcast receiver through the outer field.
         */
        private BluetoothHelper.BluetoothScanCallback mCallBack;

        public BeaconDiscoveryTask(BluetoothHelper.BluetoothScanCallback callBack) {
            mCallBack = callBack;
        }

        @Override
        protected Pair<Integer, FoundBluetoothDevices> doInBackground(Integer... integer) {
            Pair<Integer, FoundBluetoothDevices> scanResult = null;

            // The type was fixed by procTerminalType: NORMAL uses classic discovery with a
            // broadcast receiver, BLE uses the LE scan callback, and NEW_BLE uses the newer scan
            // callback. Each branch cancels its own scan after scanBluetoothDevice returns.
            switch (mCallBack.getType()) {
                case NORMAL:
                    ULog.i("클래식 블루투스 타입");

                    //클래식 블루투스 디스커버리 콜백 등록
                    ULog.i("클래식 블루투스 스캔 브로드캐스트 등록");
                    IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
                    filter.addAction(BluetoothDevice.ACTION_UUID);
                    filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
                    filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                    // The receiver registered here is unregistered only by dismiss, and only when
                    // the type is NORMAL.
                    getContext().registerReceiver(mBluetoothCallBack.getBroadcastReceiver(), filter);

                    scanResult = mBluetoothHelper.scanBluetoothDevice(mScanTargetLocalNameArray, mScanTargetMacAddressArray);
                    mBluetoothHelper.cancelDiscovery();
                    break;

                case BLE:
                    ULog.i("BLE 블루투스 타입");
                    scanResult = mBluetoothHelper.scanBluetoothDevice(mScanTargetLocalNameArray, mScanTargetMacAddressArray, mCallBack.getLeScanCallback());
                    mBluetoothHelper.cancelDiscovery(mCallBack.getLeScanCallback());
                    break;

                case NEW_BLE:
                    ULog.i("NEW_BLE 블루투스 타입");
                    scanResult = mBluetoothHelper.scanBluetoothDevice(mScanTargetLocalNameArray, mScanTargetMacAddressArray, mCallBack.getScanCallback());
                    mBluetoothHelper.cancelDiscovery(mCallBack.getScanCallback());
                    break;
            }

            // Stays null if the type matches none of the three cases; onPostExecute then only
            // logs.
            return scanResult;
        }

        @Override
        protected void onPostExecute(Pair<Integer, FoundBluetoothDevices> scanResult) {
            super.onPostExecute(scanResult);

            if (scanResult != null) {
                // onPostExecute runs on the main thread. The pair's first value becomes the
                // message code (0 to 3 are handled) and its second value the found device.
                mBeaconResultHandler.sendMessage(Message.obtain(mBeaconResultHandler, scanResult.first, scanResult.second));
            } else {
                ULog.e("[오류] 수신한 foundBluetoothDevices 데이터가 없습니다.");
            }
        }
    }

    final Handler mBeaconResultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Codes 0 to 3 come from the scan result and code 4 from doAttendancing. Code 0 sends
            // the request; codes 1 to 3 show Bluetooth error popups.
            switch (msg.what) {
                case 0:
                    //비컨 검색 성공
                    ULog.i("비컨 인식 성공, 서버 등록 시도");
                    // A success code without a FoundBluetoothDevices object is only logged, so no
                    // request is made.
                    if (msg.obj != null && (msg.obj instanceof FoundBluetoothDevices)) {
                        //Beacon Found!!!
                        //블루투스로 비컨검색 완료후 이벤트를 서버에 보낸다.
                        requestAttending(msg.what, (FoundBluetoothDevices) msg.obj);
                    } else {
                        ULog.e("[오류] 가져온 비컨 정보값이 없습니다.");
                    }
                    break;

                case 1:
                    // Each failure case makes the dialog cancelable, so back or an outside touch
                    // can close the result panel.
                    setCancelable(true);
                    setPopupData(R.drawable.x_red,
                            mLectureItem.curriculum_nm,
                            getContext().getString(R.string.error_failed_to_search_bluetooth_offline) + "\n" + (TextUtils.isEmpty(mTitle) ? "" : "(" + mTitle + ")"),
                            getContext().getString(R.string.check_is_bluetooth_on),
                            null
                    );
                    break;

                case 2:
                    setCancelable(true);

                    setPopupData(R.drawable.x_red,
                            mLectureItem.curriculum_nm,
                            getContext().getString(R.string.error_failed_to_search_bluetooth_failed) + "\n" + (TextUtils.isEmpty(mTitle) ? "" : "(" + mTitle + ")"),
                            getContext().getString(R.string.check_is_bluetooth_ok),
                            null
                    );
                    break;

                case 3:
                    setCancelable(true);

                    ArrayList<String> discoveryList = mBluetoothHelper.getBondedBluetoothInfo();

                    // When more than two bonded devices are present, their list is shown in the
                    // message; otherwise the message asks the user to check the room.
                    if (discoveryList.size() > 2) {
                        StringBuilder bluetoothInfo = new StringBuilder("\n\n");
                        bluetoothInfo.append(getContext().getString(R.string.check_bluetooth_devices_count) + "\n\n");
                        for (String item : discoveryList) {
                            bluetoothInfo.append(item + "\n");
                        }

                        setPopupData(R.drawable.x_red,
                                mLectureItem.curriculum_nm,
                                getContext().getString(R.string.error_failed_to_search_valid_beacon_in_timeout) + "\n" + (TextUtils.isEmpty(mTitle) ? "" : "(" + mTitle + ")"),
                                getContext().getString(R.string.check_bluetooth_devices_list) + bluetoothInfo.toString(),
                                null
                        );
                    } else {
                        setPopupData(R.drawable.x_red,
                                mLectureItem.curriculum_nm,
                                getContext().getString(R.string.error_failed_to_search_valid_beacon_in_timeout) + "\n" + (TextUtils.isEmpty(mTitle) ? "" : "(" + mTitle + ")"),
                                getContext().getString(R.string.check_is_valid_room),
                                null
                        );
                    }

                    break;

                case 4:
                    // An empty or non-string message closes the dialog instead of showing a popup.
                    if (msg.obj instanceof String) {
                        String errorMessage = (String) msg.obj;

                        if (!TextUtils.isEmpty(errorMessage)) {
                            setPopupData(R.drawable.x_red,
                                    mLectureItem.curriculum_nm,
                                    "\n" + getContext().getString(R.string.error_failed_to_attendance),
                                    errorMessage,
                                    null);
                        } else {
                            dismiss();
                        }
                    } else {
                        dismiss();
                    }

                    break;
            }
        }
    };

    private void procTerminalType() throws Exception {
        String terminalType = mLectureItem.ap_type;

        // The phone's own Bluetooth capability, which decides the scan type for "D", "B" and "S"
        // terminals.
        BluetoothHelper.BluetoothType currentBluetoothType = BluetoothHelper.getInstance().getBluetoothDeviceType(getContext());

        if (TextUtils.isEmpty(terminalType)) {
            throw new Exception(getContext().getString(R.string.error_no_terminal_type));
        }

        //스캔 타겟 단말의 타입을 구한다.

        if ("D".equalsIgnoreCase(terminalType)) {
            mBluetoothType = currentBluetoothType;

            if (mLectureItem.local_name != null && mLectureItem.local_name.size() > 0) {
                mScanTargetLocalNameArray.addAll(mLectureItem.local_name);
            }

            if (mLectureItem.b_maddr != null && mLectureItem.b_maddr.size() > 0) {
                mScanTargetMacAddressArray.addAll(mLectureItem.b_maddr);
            }

        } else if ("B".equalsIgnoreCase(terminalType) || "S".equalsIgnoreCase(terminalType)) {
            // "B" and "S" terminals cannot be found by a phone limited to classic Bluetooth, so
            // such a phone fails with a not-supported message.
            if (currentBluetoothType == BluetoothHelper.BluetoothType.NORMAL) {
                throw new Exception(getContext().getString(R.string.attendance_check_not_support_with_old_devices));
            } else {
                mBluetoothType = currentBluetoothType;

                if (mLectureItem.local_name != null && mLectureItem.local_name.size() > 0) {
                    mScanTargetLocalNameArray.addAll(mLectureItem.local_name);
                }

                if (mLectureItem.b_maddr != null && mLectureItem.b_maddr.size() > 0) {
                    mScanTargetMacAddressArray.addAll(mLectureItem.b_maddr);
                }
            }

        } else if ("P".equalsIgnoreCase(terminalType)) {
            // For "P", a classic scan is forced and only MAC addresses are targeted. Local names
            // are ignored, and a missing MAC list is rejected as an unknown terminal.
            mBluetoothType = BluetoothHelper.BluetoothType.NORMAL;

            if (mLectureItem.b_maddr != null && mLectureItem.b_maddr.size() > 0) {
                mScanTargetMacAddressArray.addAll(mLectureItem.b_maddr);

            } else {
                throw new Exception(getContext().getString(R.string.error_unknown_terminal_type));
            }

        } else {
            throw new Exception(getContext().getString(R.string.error_unknown_terminal_type));
        }
    }

    private boolean writeLog(FoundBluetoothDevices foundBluetoothDevices, String attendTime) {
        // Builds an AttendanceLog from the lecture and the found device, serializes it, encrypts
        // it, Base64-encodes it, and inserts it into the local SQLite log. Returns true only when
        // the insert succeeds.
        ULog.i("출석 로그 기록 개시.");

        UserInformation userInformation = UserInformation.getInstance(getContext());

        int result;

        AttendanceLog log = new AttendanceLog();

        log.lecture_no = mLectureItem.lecture_no;
        log.class_no = mLectureItem.class_no;
        log.attend_request_type = mAttendType;
        log.lecture_type = mLectureItem.lecture_type;
        log.lecture_week = mLectureItem.cur_week;
        log.student_no = userInformation.getsNumber();
        // The log keeps the server's yyyyMMddHHmmss time string, not device time.
        log.date = attendTime;

        log.curriculum_nm = mLectureItem.curriculum_nm;
        log.room_cd = mLectureItem.room_cd;
        log.room_nm = mLectureItem.room_nm;

        try {
            if (!TextUtils.isEmpty(mLectureItem.ap_type)) {
                log.ap_type = mLectureItem.ap_type;
                log.local_name = foundBluetoothDevices.localName == null ? "" : foundBluetoothDevices.localName;
                log.rssi = foundBluetoothDevices.rssi == null ? "" : foundBluetoothDevices.rssi;
                log.tx_power = String.valueOf(foundBluetoothDevices.txPowerLv);

                // Battery life and the 30/40 keys follow the same rules as in requestAttending, so
                // a stored log carries the same values an online request would have sent.
                if (!TextUtils.isEmpty(mLectureItem.ap_type) && mLectureItem.ap_type.equalsIgnoreCase("B")) {
                    log.bc_battery_life = foundBluetoothDevices.batteryLife == null ? "-1" : foundBluetoothDevices.batteryLife;
                } else {
                    //자신임무 값이기에 -1
                    log.bc_battery_life = "-1";
                }

                if (!getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
                        && !mLectureItem.ap_type.equalsIgnoreCase("B")) {
                    //BLE 미지원 단말
                    log.bc_maddr30 = foundBluetoothDevices.bluetoothMac == null ? "" : foundBluetoothDevices.bluetoothMac;
                    log.bc_uuid30 = foundBluetoothDevices.uuid == null ? "" : foundBluetoothDevices.uuid;
                    log.bc_major30 = String.valueOf(foundBluetoothDevices.major);
                    log.bc_minor30 = String.valueOf(foundBluetoothDevices.minor);
                } else {
                    //BLE 지원 단말
                    log.bc_maddr40 = foundBluetoothDevices.bluetoothMac == null ? "" : foundBluetoothDevices.bluetoothMac;
                    log.bc_uuid40 = foundBluetoothDevices.uuid == null ? "" : foundBluetoothDevices.uuid;
                    log.bc_major40 = String.valueOf(foundBluetoothDevices.major);
                    log.bc_minor40 = String.valueOf(foundBluetoothDevices.minor);
                }

                //지정된 맥주소이거나 P_ 단말이면 Y, 아니면 N, 체크할 수 없는 경우 U
                if (mScanTargetMacAddressArray != null && mScanTargetMacAddressArray.size() > 0
                        && !TextUtils.isEmpty(foundBluetoothDevices.bluetoothMac) && !TextUtils.isEmpty(foundBluetoothDevices.localName)) {
                    if (mScanTargetMacAddressArray.contains(foundBluetoothDevices.bluetoothMac) || foundBluetoothDevices.localName.startsWith("P_")) {
                        log.isCorrectMAC = "Y";
                    } else {
                        log.isCorrectMAC = "N";
                    }
                } else {
                    log.isCorrectMAC = "U";
                }

                //루팅 정보 저장
                log.is_rooted = (!RootUtil.isDeviceRooted() ? "N" : "Y");
            }
        } catch (Exception e) {
            ULog.e("[오류] 파라메터 오류 : " + e.getMessage());
        }

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        ObjectOutput out;
        try {
            // Standard Java serialization of the whole log object. An IOException here is ignored,
            // and whatever bytes the buffer holds are still encrypted below.
            out = new ObjectOutputStream(buffer);
            out.writeObject(log);
            out.close();
        } catch (IOException e1) {
        }

        // Uses makeHashKey with a different IntroInformation source than the key for the online
        // memo, but the same IV source.
        Key key = AESHelper.makeHashKey(new String(IntroInformation.getInstance().getIntroImage(), Charset.forName("UTF-8")));
        String iv = new String(IntroInformation.getInstance().getIntroImageName(), Charset.forName("UTF-8"));

        byte[] plainText = buffer.toByteArray();
        ByteArrayOutputStream encryptedBuffer = new ByteArrayOutputStream();

        String base64;

        // The encrypt result is turned into 0 for success and 1 for failure; only 0 goes on to
        // encoding and storage.
        result = AESHelper.encrypt(key, iv, plainText, encryptedBuffer) ? 0 : 1;

        if (result == 0) {
            base64 = BaseEncoding.base64().encode(encryptedBuffer.toByteArray());

            if (!TextUtils.isEmpty(base64)) {
                try {
                    // The database file is "log.sqlite", and its schema version is parsed from a
                    // string resource.
                    AttendFailedLogSQLiteHelper sh = new AttendFailedLogSQLiteHelper(getContext(), "log.sqlite",
                            null, Integer.parseInt(getContext().getString(R.string.log_db_version)));

                    SQLiteDatabase db = sh.getWritableDatabase();

                    // The writable database and the helper are both closed right after the single
                    // insert.
                    sh.insertLog(db, base64);
                    db.close();
                    sh.close();

                    ULog.i("출석 실패 로그 기록 성공");

                    return true;

                } catch (SQLiteException e) {
                    ULog.e("[오류] 출석 실패 로그 기록 실패");

                } finally {
                    // Runs after both a successful insert and an SQLiteException, closing the
                    // plain and encrypted buffers.
                    try {
                        buffer.close();
                        encryptedBuffer.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        return false;
    }

    @Override
    public void dismiss() {

        // Only the NORMAL type registered a receiver. An unregister failure, for example when
        // dismissed before the scan started, is caught and logged. Nulling the callback keeps a
        // second dismiss from trying again.
        if (mBluetoothCallBack != null) {
            if (mBluetoothType == BluetoothHelper.BluetoothType.NORMAL) {

                try {
                    getContext().unregisterReceiver(mBluetoothCallBack.getBroadcastReceiver());
                    ULog.i("클래식 블루투스 스캔 브로드캐스트 등록해제");
                } catch (Exception e) {
                    ULog.e("[오류] 클래식 브로드캐스트 리시버가 이미 등록해제되었다.");
                }
            }
            mBluetoothCallBack = null;
        }

        super.dismiss();
    }

    /**
     * Callbacks for the dialog's owner. onAttendResult fires for every shown result, while
     * onAttendProcFinish fires only after a server-confirmed attendance.
     */
    @SuppressWarnings("unused")
    public interface OnAttendResultListener {
        void onAttendResult(int resultCode, String result);         //최종결과를 리턴함. 결과코드, 메세지.

        /**
         * Gets both the type that was requested and the code the server returned, along with the
         * lecture's number, class and current week.
         */
        void onAttendProcFinish(int lectureNo, int attendType, int resultCode, int classNo, int curWeek);
    }

}
