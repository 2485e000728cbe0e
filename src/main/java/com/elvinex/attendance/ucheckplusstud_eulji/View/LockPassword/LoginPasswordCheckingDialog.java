/*
 * Lets the user set a six-character lock password and later unlock by typing it back, inside a
 * single non-cancelable dialog with two panels. On the request panel, saveLockPassword validates
 * the two entries, encrypts the password with AESHelper and stores it Base64-encoded in
 * UserInformation. On the input panel, opened by showInputDialog, the typed code is compared with
 * the decrypted stored value while a 30-second countdown runs. Both directions derive the key and
 * name the same way from IntroInformation, so the stored value can only be read back while that
 * data is unchanged. Results reach the caller through OnAuthCodeEventListener, which should be set
 * before the user can press any button.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.View.LockPassword;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.io.BaseEncoding;
import com.elvinex.attendance.ucheckplusstud_eulji.Encryption.AESHelper;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.IntroInformation;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud_eulji.R;
import com.elvinex.attendance.ucheckplusstud_eulji.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud_eulji.Util.ULog;
import com.elvinex.attendance.ucheckplusstud_eulji.View.AttendDialog.BaseRequestableDialog;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.security.Key;

/**
 * Made non-cancelable in the constructor, so the user can only leave through the panel buttons, a
 * successful check, or the timeout.
 */
public class LoginPasswordCheckingDialog extends BaseRequestableDialog {

    /**
     * Every callback site checks this for null, so with no listener set, success and finish events
     * are dropped without effect.
     */
    private OnAuthCodeEventListener mListener;

    private ProgressDialog mLoadingDialog;
    private LinearLayout mAuthRequestDialogLL;
    private LinearLayout mAuthInputDialogLL;

    private EditText mPasswordCheckingEt;
    private EditText mPasswordCheckingConfirmEt;
    private EditText mAuthInputEt;
    private TextView mAuthInputTimerTv;

    private Button mAuthRequestBtn;
    private Button mAuthClose1Btn;
    private Button mAuthLoginBtn;
    private Button mAuthClose2Btn;
    private Button mAuthIgnoreBtn;

    private Context mContext;
    /**
     * Countdown length in milliseconds, reset to 30000 by each startTimer call.
     */
    private long remainTime;
    private CountDownTimer mTimer;

    public LoginPasswordCheckingDialog(Context context) {
        super(context);
        // Window features must be requested before content is added, so this runs before init
        // calls setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);

        mContext = context;
        init();
    }

    public void setOnAuthCodeEventListener(OnAuthCodeEventListener listener) {
        this.mListener = listener;
    }

    private void init() {
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.login_password_checking_and_result_dialog, null);
        mAuthRequestDialogLL = contentView.findViewById(R.id.login_auth_request_dialog_ll);
        mAuthInputDialogLL = contentView.findViewById(R.id.login_auth_input_dialog_ll);

        mPasswordCheckingEt = contentView.findViewById(R.id.password_checking_input_et);
        mPasswordCheckingConfirmEt = contentView.findViewById(R.id.password_checking_confirm_input_et);

        mAuthInputEt = contentView.findViewById(R.id.login_auth_input_et);
        mAuthInputTimerTv = contentView.findViewById(R.id.login_auth_input_timer_tv);

        mAuthRequestBtn = contentView.findViewById(R.id.login_auth_request_btn);
        mAuthClose1Btn = contentView.findViewById(R.id.login_auth_close_btn);
        mAuthLoginBtn = contentView.findViewById(R.id.login_auth_login_btn);
        mAuthClose2Btn = contentView.findViewById(R.id.login_auth_close2_btn);
        mAuthIgnoreBtn = contentView.findViewById(R.id.login_auth_ignore_btn);
        // Starts hidden; its click handler reports success without checking any code.
        mAuthIgnoreBtn.setVisibility(View.GONE);


        setContentView(contentView);
        // Runs after every view lookup above, because the handlers read these fields when clicked.
        bindEvent();
    }

    private void startTimer() {

        remainTime = 30000;

        // Cancels a countdown from an earlier showInputDialog call, so two timers never both reach
        // onFinish and clear user data twice.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
            mAuthInputTimerTv.setText("");
        }

        mTimer = new CountDownTimer(remainTime, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Splits the remaining time into minutes and seconds, e.g. 29000 ms gives sec 29
                // and min 0, shown as "0:29".
                int sec = (int)(millisUntilFinished/1000) % 60;
                int min = (int)((millisUntilFinished / 60000) % 60);
                mAuthInputTimerTv.setText(String.format("%d:%d",min,sec));
            }

            @Override
            public void onFinish() {
                // On timeout, local user data is cleared before the listener is told to finish the
                // app.
                CommonUtil.clearAllLocalUserData(getContext());
                mAuthInputTimerTv.setText(getContext().getString(R.string.fingerprint_timeout));
                Toast.makeText(getContext(), getContext().getString(R.string.fingerprint_input_authcode_timeout), Toast.LENGTH_SHORT).show();
                if (mListener != null) mListener.onFinishApp();
            }
        }.start();
    }

    @Override
    public void dismiss() {
        // Stops a running countdown so its onFinish cannot clear user data after the dialog is
        // gone.
        if (mTimer != null) {
            mTimer.cancel();
        }
        super.dismiss();
    }

    private void bindEvent() {
        mAuthRequestBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // saveLockPassword does all validation, messaging and listener notification
                // itself; this handler only logs the outcome.
                if (saveLockPassword()) {
                    // success
                    ULog.e("잠금 비밀번호 등록 성공");
                } else {
                    ULog.e("잠금 비밀번호 등록 실패");
                }
            }
        });

        mAuthClose1Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for confirmation; only the positive button finishes the app, while the
                // negative button closes the alert and leaves this dialog open.
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(mContext.getString(R.string.dialog_tag));
                builder.setMessage(mContext.getString(R.string.fingerprint_request_cancel_finish_msg));
                builder.setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) mListener.onFinishApp();
                    }
                });
                builder.setNegativeButton(mContext.getString(R.string.cancel_btn), null);
                builder.show();
            }
        });

        mAuthLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Surrounding whitespace is trimmed before the empty check and the comparison.
                String userInputText = mAuthInputEt.getText().toString().trim();

                if (!TextUtils.isEmpty(userInputText)) {
                    String store = UserInformation.getInstance(getContext()).getLockPassword();
                    // The key and name are built exactly as in saveLockPassword; if
                    // IntroInformation's data differs from when the password was saved, decryption
                    // cannot recover the same value.
                    Key key = AESHelper.makeHashKey(new String(IntroInformation.getInstance().getIntroImage(), Charset.forName("UTF-8")));
                    String name = new String(IntroInformation.getInstance().getIntroImageName(), Charset.forName("UTF-8"));
                    // The stored value is the Base64 text written by saveLockPassword.
                    byte[] cipherText = BaseEncoding.base64().decode(store);

                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    if (AESHelper.decrypt(key, name, cipherText, os)) {
                        // success
                        String ret = new String(os.toByteArray());
                        ULog.e("복호화 성공");

                        try {
                            os.close();
                        } catch (Exception e) {
                            ULog.e("출력 스트림 닫기 실패");
                        }

                        // Exact string match; on success the timer is cancelled first so the
                        // timeout cannot clear data after authentication.
                        if (userInputText.equals(ret)) {
                            if (mListener != null) {
                                mTimer.cancel();
                                mListener.onAuthSuccess();
                            }
                        } else {
                            // On a wrong code the countdown keeps running; dismissing the alert
                            // either way empties the input field for another try.
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setTitle(getContext().getString(R.string.dialog_tag));
                            builder.setMessage(getContext().getString(R.string.fingerprint_input_authcode_incorrect));
                            builder.setPositiveButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (mAuthInputEt != null) {
                                        mAuthInputEt.setText("");
                                    }
                                }
                            });
                            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    if (mAuthInputEt != null) {
                                        mAuthInputEt.setText("");
                                    }
                                }
                            });
                            builder.show();
                        }
                    } else {
                        // A decryption failure only shows a toast; the countdown continues.
                        ULog.e("복호화 실패");
                        Toast.makeText(getContext(), getContext().getString(R.string.fingerprint_input_authcode_failed), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // An empty entry gets a plain alert and leaves the countdown running.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(mContext.getString(R.string.dialog_tag));
                    builder.setMessage(mContext.getString(R.string.fingerprint_request_authcode_is_empty));
                    builder.setPositiveButton(mContext.getString(R.string.ok), null);
                    builder.show();
                }
            }
        });
        // Same confirmation flow as the request panel's close button, offered on the input panel.
        mAuthClose2Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(mContext.getString(R.string.dialog_tag));
                builder.setMessage(mContext.getString(R.string.fingerprint_request_cancel_finish_msg));
                builder.setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) mListener.onFinishApp();
                    }
                });
                builder.setNegativeButton(mContext.getString(R.string.cancel_btn), null);
                builder.show();

            }
        });
        mAuthIgnoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) mListener.onAuthSuccess();
            }
        });
    }

    /**
     * onReqCodeSuccess follows a successful save, onAuthSuccess follows a matching code or the
     * ignore button, and onFinishApp follows a confirmed close or the timeout.
     */
    public interface OnAuthCodeEventListener {
        void onReqCodeSuccess();
        void onAuthSuccess();
        void onFinishApp();
    }


    /**
     * Checks run in order: either field empty, first field not exactly 6 characters, fields
     * unequal; e.g. "12345" fails the length check and its alert clears both fields, while
     * "123456" against "123457" only shows a mismatch toast and keeps the text. Because the length
     * check covers only the first field, the equality check is what makes the confirmation field 6
     * characters as well.
     */
    private boolean saveLockPassword() {

        if (TextUtils.isEmpty(mPasswordCheckingEt.getText().toString()) || TextUtils.isEmpty(mPasswordCheckingConfirmEt.getText().toString())) {
            Toast.makeText(getContext(), getContext().getString(R.string.fingerprint_request_authcode_is_empty), Toast.LENGTH_SHORT).show();
            return false;
        }

        if (mPasswordCheckingEt.getText().toString().length() != 6) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(getContext().getString(R.string.dialog_tag));
            builder.setMessage(getContext().getString(R.string.fingerprint_request_authcode_is_short));
            builder.setPositiveButton(getContext().getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mPasswordCheckingEt.setText("");
                    mPasswordCheckingConfirmEt.setText("");
                }
            });
            builder.setCancelable(false);
            builder.show();
            return false;
        }

        if (!mPasswordCheckingEt.getText().toString().equals(mPasswordCheckingConfirmEt.getText().toString())) {
            Toast.makeText(getContext(), getContext().getString(R.string.fingerprint_request_authcode_is_mismatch), Toast.LENGTH_SHORT).show();
            return false;
        }

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        boolean status = false;

        try {
            // The password is encrypted as UTF-8 bytes.
            os.write(mPasswordCheckingEt.getText().toString().getBytes(Charset.forName("UTF-8")));
            Key key = AESHelper.makeHashKey(new String(IntroInformation.getInstance().getIntroImage(), Charset.forName("UTF-8")));
            String name = new String(IntroInformation.getInstance().getIntroImageName(), Charset.forName("UTF-8"));
            byte[] plainText = os.toByteArray();

            ByteArrayOutputStream encryptedBuffer = new ByteArrayOutputStream();

            // AESHelper writes the ciphertext into encryptedBuffer and reports success through its
            // return value.
            if (AESHelper.encrypt(key, name, plainText, encryptedBuffer)) {
                // success
                String ret = BaseEncoding.base64().encode(encryptedBuffer.toByteArray());
                ULog.e("암호화 성공");

                // 암호화 결과를 유저정보에 저장
                UserInformation.getInstance(getContext()).setLockPassword(ret);

                encryptedBuffer.close();
                status = true;
            } else {
                // failed to encrypt
                ULog.e("암호화 실패");
                status = false;
            }
        } catch (Exception e) {
            ULog.e("암호화 실패1");
            status = false;
        } finally {
            // The plaintext buffer is closed on every path, including after an exception.
            try {
                os.close();
            } catch (Exception e) {
                ULog.e("스트림 닫기 실패");
            }
        }

        // The listener hears about success only after the encrypted password has been stored.
        if (status && mListener != null) mListener.onReqCodeSuccess();

        return status;
    }



    /**
     * Switches from the request panel to the input panel and starts a fresh 30-second countdown;
     * calling it again restarts the countdown.
     */
    public void showInputDialog() {
        mAuthRequestDialogLL.setVisibility(View.GONE);
        mAuthInputDialogLL.setVisibility(View.VISIBLE);
        startTimer();
    }
}
