/*
 * Runs one QR attendance check inside a dialog, in one of two modes chosen by whether QR text is
 * passed to the constructor. With QR text, it posts the text and the stored user token to the
 * university server and turns the JSON reply into a result scene, or sends the user to
 * re-registration when the reply says the token or phone no longer matches. Without QR text, it
 * shows a prompt; confirming waits 500 ms and then either starts the QR scan at once or, when the
 * university setting asks for it, first runs a fingerprint check backed by an AndroidKeyStore
 * cipher. Starting the scan means calling the registered OnQREventListener and closing this
 * dialog. Several views are shown and hidden between the prompt, progress, fingerprint and result
 * scenes, so each step sets the visibility of every scene it relies on.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.View.AttendDialog;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.elvinex.attendance.ucheckplusstud_eulji.Activity.RegistStudActivity;
import com.elvinex.attendance.ucheckplusstud_eulji.Fragment.FingerprintUiHelper;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud_eulji.R;
import com.elvinex.attendance.ucheckplusstud_eulji.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud_eulji.Util.ULog;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.json.JSONObject;

/**
 * Implements FingerprintUiHelper.Callback so the helper created in doFingerprintCheck can report
 * back through onAuthenticated and onError.
 */
public class QRCheckingDialog extends BaseRequestableDialog implements FingerprintUiHelper.Callback {
    
    /**
     * May stay null; startQRScan then only closes the dialog, so it must be set before the confirm
     * button is tapped for a scan to begin.
     */
    private OnQREventListener mOnQREventListener;
    private Context mContext;
    /**
     * Picks the mode in init: non-empty means submit to the server at once, while null or empty
     * means show the scan prompt.
     */
    private String mQRData;
    
    private TextView mLectureNameTv, mAttendTimeTv, mAttendStateTv, mAttendResultMsgTv;
    private LinearLayout mProgressSceneLL, mAttendResultSceneLL, mQRContentsContainerLL, mQRProgressLL, mQRTotalContainerLL,
            mFingerprintSceneLL;
    private ImageView mResultIconIv, mQRAnimeIv, mFingerprintStateIv;
    private TextView mFingerprintStateTv;
    private Button mResultCloseBtn, mInputQRCancelBtn, mInputQRConfirmBtn;

    /* For Fingerprint */
    private Cipher mDefaultCipher;
    /**
     * Alias shared by the fingerprint-bound key that createKey makes and the key that initCipher
     * looks up for mDefaultCipher.
     */
    static final String DEFAULT_KEY_NAME = "default_key";
    private KeyStore mKeyStore;
    private KeyGenerator mKeyGenerator;
    /**
     * Set the first time initCipher deletes a broken key and retries. It is never cleared in this
     * class, so that delete-and-retry runs at most once per dialog instance.
     */
    private boolean mRetryCipher;
    private FingerprintManager.CryptoObject mCryptoObject;
    private FingerprintManager mFingerprintManager;
    private FingerprintUiHelper mFingerprintUiHelper;
    /**
     * A second alias whose key is generated with enrollment invalidation switched off, unlike the
     * default key.
     */
    private static final String KEY_NAME_NOT_INVALIDATED = "key_not_invalidated";
    
    /**
     * The no-argument Handler is bound to the looper of the thread that builds the dialog.
     * Delaying through it lets the confirm tap finish before the flow goes on to fingerprint or
     * scanning.
     */
    final Handler mDelayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String needFingerPrintYn = UniversityInformation.getInstance(getContext()).getFingerprintUseYN();
            ULog.e("needFingerPrintYn : " + needFingerPrintYn);
            // Only a non-empty flag equal to "Y", in either case, turns fingerprint checking on.
            // Null, empty or any other value skips straight to the scan.
            if (!TextUtils.isEmpty(needFingerPrintYn)
            && needFingerPrintYn.equalsIgnoreCase("Y")) {
                ULog.e("지문 인증 필요.");
                doFingerprintCheck();
            } else {
                ULog.e("지문 인증 여부 정보가 없거나 지문 인증을 하지 않도록 설정되어 있음.");
                // Without fingerprint checking this shows the same scenes as onAuthenticated and
                // then starts the scan, which closes the dialog.
                mQRTotalContainerLL.setVisibility(View.VISIBLE);
                mQRContentsContainerLL.setVisibility(View.VISIBLE);
                mFingerprintSceneLL.setVisibility(View.GONE);
                mQRProgressLL.setVisibility(View.GONE);
                startQRScan();
            }
        }
    };
    
    /**
     * Registers the callback that startQRScan fires just before the dialog closes.
     */
    public void setOnQREventLister(OnQREventListener listener) {
        this.mOnQREventListener = listener;
    }
    
    public QRCheckingDialog(Context context, String qrData) {
        super(context);
        // A window feature has to be requested before any content is set, and init calls
        // setContentView, so this line must come before init.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.mContext = context;
        this.mQRData = qrData;

        init();
    }
    
    private void init() {
        View dialogLayout = LayoutInflater.from(getContext()).inflate(R.layout.attendance_qr_dialog, null);
        
        mLectureNameTv = dialogLayout.findViewById(R.id.attendance_check_dialog_result_lecture_nm_tv);
        mAttendTimeTv = dialogLayout.findViewById(R.id.attendance_check_dialog_result_time_tv);
        mAttendStateTv = dialogLayout.findViewById(R.id.attendance_check_dialog_result_state_tv);
        mAttendResultMsgTv = dialogLayout.findViewById(R.id.attendance_check_dialog_result_message_tv);
        
        mProgressSceneLL = dialogLayout.findViewById(R.id.attendance_check_dialog_process_ll);
        mAttendResultSceneLL = dialogLayout.findViewById(R.id.attendance_check_dialog_result_ll);
        
        mQRContentsContainerLL = dialogLayout.findViewById(R.id.attendance_check_qr_inner_input_ll);
        mQRProgressLL = dialogLayout.findViewById(R.id.attendance_check_qr_inner_progress_ll);
        // Uses the same layout id as mProgressSceneLL, so both fields point to one view and hiding
        // either hides the other.
        mQRTotalContainerLL = dialogLayout.findViewById(R.id.attendance_check_dialog_process_ll);
        
        mResultIconIv = dialogLayout.findViewById(R.id.attendance_check_dialog_result_iv);
        mQRAnimeIv = dialogLayout.findViewById(R.id.attendance_check_qr_anime_iv);
        
        mInputQRCancelBtn = dialogLayout.findViewById(R.id.attendance_check_qr_input_cancel_btn);
        mInputQRConfirmBtn = dialogLayout.findViewById(R.id.attendance_check_qr_input_ok_btn);
        
        mResultCloseBtn = dialogLayout.findViewById(R.id.attendance_check_dialog_close_btn);

        /* 지문 인증 관련. */
        mFingerprintSceneLL = dialogLayout.findViewById(R.id.fingerprint_check_dialog_process_ll);
        mFingerprintStateIv = dialogLayout.findViewById(R.id.fingerprint_icon_attend_iv);
        mFingerprintStateTv = dialogLayout.findViewById(R.id.fingerprint_text_attend_tv);

        setContentView(dialogLayout);
        
        // Decides the mode only once, at construction. Later changes to mQRData have no effect.
        if (!TextUtils.isEmpty(mQRData)) {
            /* 이미 스캔된 경우, */
            mResultCloseBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
    
            mQRTotalContainerLL.setVisibility(View.VISIBLE);
            mQRContentsContainerLL.setVisibility(View.GONE);
            mAttendResultSceneLL.setVisibility(View.GONE);
            mFingerprintSceneLL.setVisibility(View.GONE);
            mQRProgressLL.setVisibility(View.VISIBLE);
    
            // The POST is queued from the constructor, before the caller shows the dialog. The
            // progress scene is made visible first so that it is on screen while the reply is
            // pending.
            requestAttending(mQRData);
            
        } else {
    
            /* 스캔 해야할 경우.*/
            mInputQRConfirmBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The confirm button only schedules the handler message, and any repeated taps
                    // each queue another message.
                    mDelayHandler.sendEmptyMessageDelayed(0, 500);
                }
            });
    
            mInputQRCancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
    
            // A GlideDrawableImageViewTarget is used so the animated qr_anime drawable plays in
            // the prompt instead of showing a still frame.
            GlideDrawableImageViewTarget gif = new GlideDrawableImageViewTarget(mQRAnimeIv);
            Glide.with(getContext()).load(R.drawable.qr_anime).into(gif);
        }
    }

    /**
     * Called by FingerprintUiHelper after a successful match, and also directly by
     * doFingerprintCheck when fingerprint cannot be used (below API 23, missing hardware), so
     * either way the flow reaches startQRScan.
     */
    @Override
    public void onAuthenticated() {
        /* 지문 인식이 된 경우. */
        mQRTotalContainerLL.setVisibility(View.VISIBLE);
        mQRContentsContainerLL.setVisibility(View.VISIBLE);
        mAttendResultSceneLL.setVisibility(View.GONE);
        mFingerprintSceneLL.setVisibility(View.GONE);
        mQRProgressLL.setVisibility(View.GONE);
        startQRScan();
    }
    
    /**
     * Leaves every scene as it is and starts no scan, so the dialog stays on the fingerprint scene
     * until the user closes it.
     */
    @Override
    public void onError() {
        ULog.e("지문 인식 실패2.");
        /* 지문 인식이 에러로 끝난 경우. 핸들링 안함. */
    }

    /**
     * Builds the keystore, key generator and AES/CBC/PKCS7 cipher that initCipher and the
     * CryptoObject rely on, checks that the device is ready for fingerprint use, and then
     * generates both keys. It is only reached from doFingerprintCheck after the API 23 check,
     * which getSystemService(Class) and FingerprintManager need.
     */
    private void initFingerprint() {
        ULog.e("fingerprint 초기화 개시");

        // Obtain a key used to encrypt the message
        try {
            // Failures to get the provider objects are rethrown unchecked, so a device without
            // AndroidKeyStore support crashes here instead of falling back.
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
            mDefaultCipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get an instance of Cipher", e);
        }
        // Looks up a fresh FingerprintManager instead of reusing mFingerprintManager. It is used
        // only for the enrollment check below.
        KeyguardManager keyguardManager = mContext.getSystemService(KeyguardManager.class);
        FingerprintManager fingerprintManager = mContext.getSystemService(FingerprintManager.class);
        // Without a secure lock screen the method shows an alert and returns before any key is
        // made. Pressing close opens the security settings and dismisses this dialog, and the
        // alert cannot be cancelled by tapping outside it.
        if (!keyguardManager.isKeyguardSecure()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(mContext.getString(R.string.dialog_tag));
            builder.setMessage(mContext.getString(R.string.fingerprint_not_locked));
            builder.setCancelable(false);
            builder.setPositiveButton(mContext.getString(R.string.close), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((Activity) mContext)
                            .startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
                    dismiss();
                }
            });
            builder.show();
            return;
        }
        try {
            // hasEnrolledFingerprints can throw SecurityException when the fingerprint permission
            // is missing, which the catch turns into a permission-rejected alert.
            if (!fingerprintManager.hasEnrolledFingerprints()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(mContext.getString(R.string.dialog_tag));
                builder.setMessage(mContext.getString(R.string.fingerprint_not_registration));
                builder.setCancelable(false);
                builder.setPositiveButton(mContext.getString(R.string.close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((Activity) mContext)
                                .startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
                        dismiss();
                    }
                });
                builder.show();
                return;
            }
        } catch (SecurityException se) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(mContext.getString(R.string.dialog_tag));
            builder.setMessage(mContext.getString(R.string.fingerprint_permission_rejected));
            builder.setCancelable(false);
            builder.setPositiveButton(mContext.getString(R.string.close), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismiss();
                }
            });
            builder.show();
        }
        // Both keys are generated anew every time a fingerprint check starts, the default one
        // bound to fingerprint authentication and invalidated by new enrollments.
        createKey(DEFAULT_KEY_NAME, true);
        createKey(KEY_NAME_NOT_INVALIDATED, false);

        ULog.e("fingerprint 초기화 완료");
    }
    
    /**
     * Creates a symmetric key in the Android Key Store which can only be used after the user has
     * authenticated with fingerprint.
     * @param keyName the name of the key to be created
     * @param invalidatedByBiometricEnrollment if {@code false} is passed, the created key will not
     * be invalidated even if a new fingerprint is enrolled.
     */
    public void createKey(String keyName, boolean invalidatedByBiometricEnrollment) {
        try {
            mKeyStore.load(null);
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyName,
                    KeyProperties.PURPOSE_ENCRYPT |
                            KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    // Require the user to authenticate with a fingerprint to authorize every use
                    // of the key
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(
                            KeyProperties.ENCRYPTION_PADDING_PKCS7);

            // KeyGenParameterSpec.Builder#setInvalidatedByBiometricEnrollment is only
            // available on API level 24 and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The invalidation flag is simply not applied below API 24, so keys on those
                // devices get the platform default whatever is passed in.
                builder.setInvalidatedByBiometricEnrollment(invalidatedByBiometricEnrollment);
            }
            mKeyGenerator.init(builder.build());
            mKeyGenerator.generateKey();
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException
                | CertificateException | IOException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Puts the cipher in encrypt mode with the key stored under keyName, creating a key that needs
     * no user authentication when none exists. It returns false only for a permanently invalidated
     * key and true on every other path the method handles, including the toast fallback.
     * doFingerprintCheck ignores the result.
     */
    private boolean initCipher(Cipher cipher, String keyName) {
        try {
            mKeyStore.load(null);
            SecretKey key = (SecretKey) mKeyStore.getKey(keyName, null);
            
            // A missing key is replaced by one with user authentication switched off. If creating
            // it fails, the failure is only logged and key stays null for cipher.init below.
            if(key == null) {
                try {
                    KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyName,
                            KeyProperties.PURPOSE_ENCRYPT |
                                    KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                            .setUserAuthenticationRequired(false)
                            .setEncryptionPaddings(
                                    KeyProperties.ENCRYPTION_PADDING_PKCS7);
        
                    // KeyGenParameterSpec.Builder#setInvalidatedByBiometricEnrollment is only
                    // available on API level 24 and above.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        builder.setInvalidatedByBiometricEnrollment(false);
                    }
                    mKeyGenerator.init(builder.build());
                    key = mKeyGenerator.generateKey();
                } catch (Exception e){
                    ULog.e("failed to make secret key : " + e.getMessage());
                }
            }
            
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (KeyPermanentlyInvalidatedException e) {
            return false;
        } catch (CertificateException | IOException |
                NoSuchAlgorithmException e) {
            throw new RuntimeException("Failed to init Cipher", e);
        } catch (KeyStoreException | InvalidKeyException | UnrecoverableKeyException e) {
            try {
                // First failure: delete the entry and call this method again, so the missing-key
                // branch above builds a replacement. The flag keeps this from recursing more than
                // once.
                if (!mRetryCipher) {
                    mRetryCipher = true;
                    /* 한 번만 키를 지우고 다시 시도. */
                    mKeyStore.deleteEntry(keyName);
                    return initCipher(cipher, keyName);
                } else {
                    // Second failure: generate a key without authentication directly under the
                    // same alias instead of deleting again.
                    SecretKey key = null;
                    try {
                        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyName,
                                KeyProperties.PURPOSE_ENCRYPT |
                                        KeyProperties.PURPOSE_DECRYPT)
                                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                                .setUserAuthenticationRequired(false)
                                .setEncryptionPaddings(
                                        KeyProperties.ENCRYPTION_PADDING_PKCS7);
    
                        // KeyGenParameterSpec.Builder#setInvalidatedByBiometricEnrollment is only
                        // available on API level 24 and above.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            builder.setInvalidatedByBiometricEnrollment(false);
                        }
                        mKeyGenerator.init(builder.build());
                        key = mKeyGenerator.generateKey();
                    } catch (Exception genError){
                        // Logs the message of the outer exception e instead of genError, so the
                        // log shows the original keystore failure.
                        ULog.e("failed to make secret key : " + e.getMessage());
                    }
                    
                    cipher.init(Cipher.ENCRYPT_MODE, key);
                    return true;
                }
            } catch (KeyStoreException | InvalidKeyException e2) {
                // A failure here is shown to the user as a toast, yet the method still reports
                // true.
                Toast.makeText(getContext(),
                        e2.getMessage(),
                        Toast.LENGTH_LONG).show();
                return true;
            }
        }
    }
    
    public void setCryptoObject(FingerprintManager.CryptoObject cryptoObject) {
        this.mCryptoObject = cryptoObject;
    }
    
    /**
     * Fires the callback before closing so the receiver can open the scanner. This dialog takes no
     * further part in the scan.
     */
    private void startQRScan() {
        if (mOnQREventListener != null) {
            mOnQREventListener.onClickQRStart(); // QR Scan 콜백 처리.
        }
        this.dismiss();
    }

    /**
     * Sends the user to the QR scan, straight away or after a fingerprint match, depending on the
     * device. Below API 23 and on devices without a fingerprint manager or sensor the check is
     * skipped and onAuthenticated runs at once. A missing permission only shows a toast and leaves
     * the prompt open. When no fingerprint is enrolled, an alert closes the dialog. Otherwise the
     * fingerprint scene is shown and listening begins.
     */
    private void doFingerprintCheck() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onAuthenticated();
            return;
        }

        if (mContext.checkSelfPermission(Manifest.permission.USE_FINGERPRINT)
                != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(getContext(), "No Fingerprint Permission", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            mFingerprintManager = mContext.getSystemService(FingerprintManager.class);
        } catch (Exception e) {
            Toast.makeText(getContext(), "No Fingerprint Hardware", Toast.LENGTH_SHORT).show();
            onAuthenticated();
            return;
        }

        // A null manager and missing sensor hardware are handled the same way as an old API level:
        // the scan starts without authentication.
        if (mFingerprintManager == null || !mFingerprintManager.isHardwareDetected()) {
            onAuthenticated();
        } else {
            if (!mFingerprintManager.hasEnrolledFingerprints()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setCancelable(false);
                builder.setTitle(mContext.getString(R.string.dialog_tag));
                builder.setMessage(mContext.getString(R.string.fingerprint_not_registration));
                builder.setPositiveButton(mContext.getString(R.string.close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                });
                builder.show();
            } else {
                // Every other scene is hidden, including the shared progress container, so that
                // only the fingerprint prompt stays visible.
                mFingerprintSceneLL.setVisibility(View.VISIBLE);
                mAttendResultSceneLL.setVisibility(View.GONE);
                mQRContentsContainerLL.setVisibility(View.GONE);
                mQRProgressLL.setVisibility(View.GONE);
                mQRTotalContainerLL.setVisibility(View.GONE);

                // The order is required: initFingerprint creates the keystore, generator and
                // cipher, initCipher initialises that cipher, the CryptoObject wraps it, and only
                // then can the helper listen with it.
                initFingerprint();
                initCipher(mDefaultCipher, DEFAULT_KEY_NAME);
                setCryptoObject(new FingerprintManager.CryptoObject(mDefaultCipher));
                mFingerprintUiHelper = new FingerprintUiHelper(mFingerprintManager, mFingerprintStateIv, mFingerprintStateTv, this);
                ULog.e("지문 센서 사용 가능, 리스닝 개시");

                // mDefaultCipher is non-null after initFingerprint returns, because the cipher is
                // created before the lock-screen and enrollment checks.
                if (mDefaultCipher != null) {
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            mFingerprintUiHelper.startListening(mCryptoObject);
                        }

                    } catch (Exception e) {
                        ULog.e("fingerprint exception : " + e.getMessage());
                    }
                }
            }
        }
    }
    
    /**
     * Stops any running fingerprint listening whenever a dismiss listener is set on this dialog,
     * then stores the listener as usual.
     */
    @Override
    public void setOnDismissListener(OnDismissListener listener) {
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
     * Stopping the helper before closing releases the sensor on every close path, including
     * startQRScan and the alert buttons.
     */
    @Override
    public void dismiss() {
        if (mFingerprintUiHelper != null) {
            mFingerprintUiHelper.stopListening();
        }
        super.dismiss();
    }
    
    /**
     * Builds the result scene from a successful server reply: it hides every other scene, picks
     * the icon, fills in the lecture name, then reformats the time, maps the code to a state label
     * and shows the server message.
     */
    private void completeAttendProcessing(int resultCode, String lectureNm, String time, String msg) {
    
        /* 처리과정 완료.*/
        mFingerprintSceneLL.setVisibility(View.GONE);
        mQRProgressLL.setVisibility(View.GONE);
        mQRContentsContainerLL.setVisibility(View.GONE);
        mAttendResultSceneLL.setVisibility(View.VISIBLE);
        mProgressSceneLL.setVisibility(View.GONE);
        
        // Code 1 shows a green check, code 2 a red check, and any other value, including 0 from a
        // missing attend_type, shows a red X.
        if (resultCode == 1) {
            /* 정상 출석처리 */
            mResultIconIv.setImageResource(R.drawable.check_green);
        } else if (resultCode == 2) {
            /* 지각처리 */
            mResultIconIv.setImageResource(R.drawable.check_red);
        } else {
            /* 결석 처리 */
            mResultIconIv.setImageResource(R.drawable.x_red);
        }
        
        mLectureNameTv.setText(lectureNm);
        
        // Expects at least 14 digits and splits them into date and time fields, for example
        // "12345678901234" becomes "1234-56-78 90:12:34". Shorter or empty values show "-", and
        // characters after the fourteenth are dropped.
        if (TextUtils.isEmpty(time) || time.length() < 14) {
            mAttendTimeTv.setText("-");
        } else {
            time = time.substring(0, 4) + "-" + time.substring(4,6) + "-" + time.substring(6,8)
                    + " " + time.substring(8,10) + ":" + time.substring(10,12) + ":" + time.substring(12,14);
            mAttendTimeTv.setText(time);
        }
        
        String state = CommonUtil.getStringFromAttendCode(getContext(), resultCode);
    
        mAttendStateTv.setText(state);
    
        ULog.e("serverMsg : " + msg);
        // A leading newline is added in both cases. The server message goes through the shared
        // result-string mapping, and without a message a generic done string is shown.
        if (!TextUtils.isEmpty(msg)) {
            mAttendResultMsgTv.setText("\n" + CommonUtil.getResultMsgResFromResultString(msg, getContext()));
        } else {
            mAttendResultMsgTv.setText("\n" + mContext.getString(R.string.attendant_qr_check_done));
        }
    }
    
    /**
     * Posts the scanned code to the university server and updates the dialog from the reply.
     * Network errors, empty replies and unparseable JSON all end in the same failure popup.
     */
    private void requestAttending(final String attendCode) {
        UniversityInformation universityInfo = UniversityInformation.getInstance(getContext());
        // The base address comes from stored university information, so an empty stored value
        // produces a relative URL that the request cannot reach.
        String URL = universityInfo.getUniversityUrl() + "/sacApp2/qrAttendCheck.do";
    
        StringRequest strReq = new StringRequest(StringRequest.Method.POST, URL, new Response.Listener<String>() {
        
            @Override
            public void onResponse(String response) {
                try {
                    if(TextUtils.isEmpty(response)) {
                        setPopupData(R.drawable.x_red, mContext.getString(R.string.attendant_qr_check), getContext().getString(R.string.error_failed_to_attendance), mContext.getString(R.string.network_error));
                        return;
                    }
                    JSONObject resultObj = new JSONObject(response);
    
                    // getInt throws when "result" is missing or not a number, and the catch below
                    // turns that into the network-error popup.
                    int checkCode = resultObj.getInt("result");
                
                    String serverMsg;
                    // Only 1 and 0 are handled. Any other result code leaves the progress scene
                    // showing with no result.
                    if (checkCode == 1) {
                        /* 성공. */
                        serverMsg = resultObj.optString("value");
                        int resultCode = resultObj.optInt("attend_type");
                        String lectureNm = resultObj.optString("lecture_nm");
                        String time = resultObj.optString("attend_time");
                        completeAttendProcessing(resultCode, lectureNm, time, serverMsg);
                    } else if(checkCode == 0) {
        
                        /* 실패. */
                        serverMsg = resultObj.optString("value");
                        // An empty failure message changes nothing on screen, so the progress
                        // scene stays visible.
                        if (!TextUtils.isEmpty(serverMsg)) {
                            // These two server codes mean the stored registration is no longer
                            // accepted. The user data is cleared and the registration screen is
                            // started as the only task, which replaces the current one.
                            if ("error.api.tokeninvalid".equalsIgnoreCase(serverMsg)
                                    || "error.api.incorrect_phone".equalsIgnoreCase(serverMsg)) {
                                
                                /* 조작기기 차단 or 단말기 변경. -> 재등록 유도. */
                                dismiss();
                                
                                Toast.makeText(getContext(), CommonUtil.getResultMsgResFromResultString(serverMsg, getContext()), Toast.LENGTH_SHORT).show();
                                UserInformation.getInstance(getContext()).clearData();
                                Intent intent = new Intent(getContext(), RegistStudActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                getContext().startActivity(intent);
                                ((Activity) getContext()).finish();
                            } else {
                                setPopupData(R.drawable.x_red, mContext.getString(R.string.attendant_qr_check), getContext().getString(R.string.error_failed_to_attendance), CommonUtil.getResultMsgResFromResultString(serverMsg, getContext()));
                            }
                        }
                    }
                    
                } catch (Exception e) {
                    // Any exception thrown while handling the reply, including JSON errors and
                    // failures in the re-registration path, ends here.
                    setPopupData(R.drawable.x_red, mContext.getString(R.string.attendant_qr_check), getContext().getString(R.string.error_failed_to_attendance), mContext.getString(R.string.network_error));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The network-error text itself is passed through the result-string mapping,
                // unlike the other failure paths, which use it directly.
                setPopupData(R.drawable.x_red, mContext.getString(R.string.attendant_qr_check), getContext().getString(R.string.error_failed_to_attendance), CommonUtil.getResultMsgResFromResultString(mContext.getString(R.string.network_error), getContext()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", UserInformation.getInstance(getContext()).getToken());
                params.put("qr_code", attendCode);
                return params;
            }
        };
        // Retry policy and queue come from BaseRequestableDialog, so timeout and retry behaviour
        // are set there.
        strReq.setRetryPolicy(getRequestPolicy());
        getRequestQueue().add(strReq);
    }
    
    /**
     * Reuses the result scene for failures: lectureNm here receives a title string, the time slot
     * shows the current device time, and errorMsg is shown without the newline that
     * completeAttendProcessing adds.
     */
    private void setPopupData(int resIconId, String lectureNm, String state, String errorMsg) {
        mProgressSceneLL.setVisibility(View.GONE);
        mAttendResultSceneLL.setVisibility(View.VISIBLE);
        // The hh pattern gives a 12-hour clock with no AM/PM marker, so a failure at 13:05 shows
        // as 01:05.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        mResultIconIv.setImageResource(resIconId);
        mLectureNameTv.setText(lectureNm);
        mAttendTimeTv.setText(dateFormat.format(new Date()));
        mAttendStateTv.setText(state);
        mAttendResultMsgTv.setText(errorMsg);
    }
    
    /**
     * Implemented by the host screen, which opens the QR scanner when onClickQRStart fires.
     */
    public interface OnQREventListener {
        void onClickQRStart();
    }
}
