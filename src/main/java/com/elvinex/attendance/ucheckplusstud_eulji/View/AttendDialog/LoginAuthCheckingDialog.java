/*
 * Shows a non-cancelable dialog with two panels, through which the user asks the university server
 * to issue an authentication code and then submits it. Each button handler asks for confirmation
 * in an AlertDialog (or checks the input), shows a shared progress dialog and calls
 * requestAuthCode. An empty code asks the server to issue a new code, and a non-empty one is
 * checked by the server. Every outcome of that request hides the progress dialog. Depending on the
 * response, the handler notifies the OnAuthCodeEventListener, shows an inline alert, or clears the
 * user data and restarts at RegistStudActivity. A three-minute CountDownTimer shows the time left,
 * and dismiss() cancels it.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.View.AttendDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elvinex.attendance.ucheckplusstud_eulji.Activity.RegistStudActivity;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.Setting;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud_eulji.R;
import com.elvinex.attendance.ucheckplusstud_eulji.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud_eulji.Util.ULog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The request panel (request and close buttons) and the input panel (code field, timer, login,
 * retry and close buttons) come from one inflated layout. showInputDialog switches between them.
 */
public class LoginAuthCheckingDialog extends BaseRequestableDialog {

    private LinearLayout mAuthRequestDialogLL;
    private LinearLayout mAuthInputDialogLL;
    private TextView mAuthInputTimerTv;
    private EditText mAuthInputEt;
    private Button mAuthRequestBtn;
    private Button mAuthClose1Btn;
    private Button mAuthLoginBtn;
    private Button mAuthRequestRetryBtn;
    private Button mAuthClose2Btn;

    private ProgressDialog mLoadingDialog;
    private OnAuthCodeEventListener mListener;
    private CountDownTimer mTimer;

    /**
     * Start value of the countdown in milliseconds, reset to 180000 each time startTimer runs.
     */
    private long remainTime;

    /**
     * Context passed by the caller. It must be an Activity, because the re-registration paths cast
     * it to Activity to finish it.
     */
    private Context mContext;

    /**
     * requestWindowFeature must run before init calls setContentView, or the window feature cannot
     * be applied. setCancelable(false) keeps the back key from closing the dialog, so the user can
     * leave only through the close buttons or a listener callback.
     */
    public LoginAuthCheckingDialog(Context context) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);

        mContext = context;
        init();
    }

    public void setOnAuthCodeEventListener(OnAuthCodeEventListener listener) {
        mListener = listener;
    }

    /**
     * Inflates the layout with no parent, since setContentView attaches it to the dialog window.
     * All view fields must be assigned before bindEvent and startTimer use them.
     */
    private void init() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.login_auth_checking_and_result_dialog, null);

        mAuthRequestDialogLL = view.findViewById(R.id.login_auth_request_dialog_ll);
        mAuthInputDialogLL = view.findViewById(R.id.login_auth_input_dialog_ll);
        mAuthInputEt = view.findViewById(R.id.login_auth_input_et);
        mAuthInputTimerTv = view.findViewById(R.id.login_auth_input_timer_tv);
        mAuthRequestBtn = view.findViewById(R.id.login_auth_request_btn);
        mAuthClose1Btn = view.findViewById(R.id.login_auth_close_btn);
        mAuthLoginBtn = view.findViewById(R.id.login_auth_login_btn);
        mAuthRequestRetryBtn = view.findViewById(R.id.login_auth_request_retry_btn);
        mAuthClose2Btn = view.findViewById(R.id.login_auth_close2_btn);

        setContentView(view);

        bindEvent();

        // The countdown starts at construction, before any code has been requested, and is started
        // again when the server confirms that a code was issued.
        startTimer();
    }

    /**
     * Cancels any running timer before creating a new one, so only one CountDownTimer ever writes
     * to the timer label.
     */
    private void startTimer() {
        remainTime = 3 * 60 * 1000;
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
            // Blanks the label so the old value does not stay visible until the new timer's first
            // tick.
            mAuthInputTimerTv.setText("");
        }

        mTimer = new CountDownTimer(remainTime ,1000){
            public void onTick(long millisUntilFinished){
                int second = (int)(millisUntilFinished / 1000) % 60;
                // For millisUntilFinished = 125000, second = 125 % 60 = 5 and min = 2, so the
                // label reads "2:5". Seconds are not zero-padded.
                int min = (int)(millisUntilFinished/(1000 * 60) % 60);
                mAuthInputTimerTv.setText(String.format("%d:%d", min, second));
            }

            // After three minutes the label shows the timeout string in place of the numbers.
            // Nothing else happens here, and the buttons stay enabled.
            public void onFinish(){
                mAuthInputTimerTv.setText(getContext().getString(R.string.fingerprint_timeout));
            }
        }.start();
    }

    /**
     * Creates the progress dialog once and reuses it. The isShowing check keeps repeated calls
     * from showing it twice.
     */
    private void showLoadingDialog() {
        if (mLoadingDialog == null) {
            mLoadingDialog = new ProgressDialog(mContext);
            mLoadingDialog.setCancelable(false);
            mLoadingDialog.setTitle(mContext.getResources().getString(R.string.loading));
            mLoadingDialog.setMessage(mContext.getResources().getString(R.string.system_in_request));
        }

        if (!mLoadingDialog.isShowing()) {
            mLoadingDialog.show();
        }
    }

    /**
     * Safe to call when the progress dialog was never created or is already hidden, which the
     * response paths rely on.
     */
    private void dismissLoadingDialog() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }

    /**
     * Cancelling the timer here stops onTick from updating the label after the dialog is gone.
     */
    @Override
    public void dismiss() {
        if (mTimer != null) {
            mTimer.cancel();
        }
        super.dismiss();
    }

    /**
     * The two close buttons do the same thing, and so do the request and retry buttons, except
     * that retry also clears the code field.
     */
    private void bindEvent() {
        mAuthRequestBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder b = new AlertDialog.Builder(getContext());
                b.setTitle(mContext.getString(R.string.dialog_tag));
                b.setMessage(mContext.getString(R.string.fingerprint_request_authcode_confirm_msg));
                b.setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showLoadingDialog();
                        // An empty code tells the server to issue a new authentication code rather
                        // than verify one.
                        requestAuthCode("");
                    }
                });
                b.setNegativeButton(mContext.getString(R.string.cancel_btn), null);
                b.show();
            }
        });

        mAuthClose1Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder b = new AlertDialog.Builder(getContext());
                b.setTitle(mContext.getString(R.string.dialog_tag));
                b.setMessage(mContext.getString(R.string.fingerprint_request_cancel_finish_msg));
                b.setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With no listener set, confirming the close prompt does nothing and the
                        // dialog stays open.
                        if (mListener != null) {
                            mListener.onFinishApp();
                        }
                    }
                });
                b.setNegativeButton(mContext.getString(R.string.cancel_btn), null);
                b.show();
            }
        });

        mAuthLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whitespace is trimmed, so input made only of spaces is treated as empty and
                // triggers the warning alert instead of a request.
                String authCode = mAuthInputEt.getText().toString().trim();
                if (!TextUtils.isEmpty(authCode)) {
                    showLoadingDialog();
                    requestAuthCode(authCode);
                } else {
                    AlertDialog.Builder b = new AlertDialog.Builder(getContext());
                    b.setTitle(mContext.getString(R.string.dialog_tag));
                    b.setMessage(mContext.getString(R.string.fingerprint_request_authcode_is_empty));
                    b.setPositiveButton(mContext.getString(R.string.ok), null);
                    b.show();
                }
            }
        });

        mAuthRequestRetryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder b = new AlertDialog.Builder(getContext());
                b.setTitle(mContext.getString(R.string.dialog_tag));
                b.setMessage(mContext.getString(R.string.fingerprint_request_authcode_confirm_msg));
                b.setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clears any previously typed code, because the new request makes it
                        // invalid.
                        if (mAuthInputEt != null)
                            mAuthInputEt.setText("");

                        showLoadingDialog();
                        requestAuthCode("");
                    }
                });
                b.setNegativeButton(mContext.getString(R.string.cancel_btn), null);
                b.show();
            }
        });

        mAuthClose2Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder b = new AlertDialog.Builder(getContext());
                b.setTitle(mContext.getString(R.string.dialog_tag));
                b.setMessage(mContext.getString(R.string.fingerprint_request_cancel_finish_msg));
                b.setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) {
                            mListener.onFinishApp();
                        }
                    }
                });
                b.setNegativeButton(mContext.getString(R.string.cancel_btn), null);
                b.show();
            }
        });
    }

    /**
     * Posts token, device ID and code to <university URL>/sacApp2/authCode.do on this dialog's
     * RequestQueue. The code argument selects the mode: an empty code requests issuance, and a
     * non-empty one submits the code for verification.
     */
    private void requestAuthCode(final String code) {
        String apiUrl = UniversityInformation.getInstance(getContext()).getUniversityUrl();

        // Without a stored university URL no request can be built. The method clears the user data
        // and restarts at RegistStudActivity with CLEAR_TASK, so the current activity stack is
        // discarded.
        if (TextUtils.isEmpty(apiUrl)) {
            UserInformation.getInstance(getContext()).clearData();
            Intent intent = new Intent(getContext(), RegistStudActivity.class);
            intent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
            mContext.startActivity(intent);
            ((Activity) mContext).finish();
            dismissLoadingDialog();
            return;
        }

        StringRequest request = new StringRequest(Request.Method.POST, apiUrl + "/sacApp2/authCode.do", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Returning here still runs the finally block, so the progress dialog is
                    // hidden even for an empty body.
                    if (TextUtils.isEmpty(response))
                        return;

                    JSONObject jobj = new JSONObject(response);
                    // optInt yields 0 when "result" is missing or not numeric, so such responses
                    // take the failure branch below. Any value other than 0 or 1 does nothing
                    // except hide the progress dialog.
                    int result = jobj.optInt("result");

                    switch (result) {
                        case 0:
                            String resultCode = jobj.optString("resultCd");
                            if (!TextUtils.isEmpty(resultCode)) {
                                // Codes are compared without regard to case. An invalid token or a
                                // mismatched phone sends the user back to registration, with the
                                // message matching the code.
                                if ("error.api.tokeninvalid".equalsIgnoreCase(resultCode) ||
                                        "error.api.incorrect_phone".equalsIgnoreCase(resultCode)) {
                                    // dismiss() comes first so the timer is cancelled before the
                                    // activity is finished.
                                    dismiss();
                                    Toast.makeText(getContext(), CommonUtil.getResultMsgResFromResultString(resultCode, getContext()), Toast.LENGTH_SHORT).show();
                                    UserInformation.getInstance(getContext()).clearData();
                                    Intent intent = new Intent(getContext(), RegistStudActivity.class);
                                    intent.addFlags(
                                            Intent.FLAG_ACTIVITY_NEW_TASK |
                                                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    mContext.startActivity(intent);
                                    ((Activity) mContext).finish();
                                } else if ("error.api.auth_code_incorrect".equalsIgnoreCase(resultCode)) {
                                    AlertDialog.Builder b = new AlertDialog.Builder(getContext());
                                    b.setTitle(getContext().getString(R.string.dialog_tag));
                                    b.setMessage(getContext().getString(R.string.fingerprint_input_authcode_incorrect));
                                    b.setPositiveButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (mAuthInputEt != null)
                                                mAuthInputEt.setText("");
                                        }
                                    });
                                    b.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            if (mAuthInputEt != null)
                                                mAuthInputEt.setText("");
                                        }
                                    });
                                    b.show();
                                } else if ("error.api.auth_code_timeout".equalsIgnoreCase(resultCode) ||
                                        "error.api.no_generated_auth_code".equalsIgnoreCase(resultCode)) {
                                    AlertDialog.Builder b = new AlertDialog.Builder(getContext());
                                    b.setTitle(getContext().getString(R.string.dialog_tag));
                                    b.setMessage(getContext().getString(R.string.fingerprint_input_authcode_timeout));
                                    b.setPositiveButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (mAuthInputEt != null)
                                                mAuthInputEt.setText("");
                                        }
                                    });
                                    b.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            if (mAuthInputEt != null)
                                                mAuthInputEt.setText("");
                                        }
                                    });
                                    b.show();
                                } else {
                                    dismiss();
                                    Toast.makeText(getContext(), getContext().getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                                    UserInformation.getInstance(getContext()).clearData();
                                    Intent intent = new Intent(getContext(), RegistStudActivity.class);
                                    intent.addFlags(
                                            Intent.FLAG_ACTIVITY_NEW_TASK |
                                                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    mContext.startActivity(intent);
                                    ((Activity) mContext).finish();
                                }
                            }
                            break;
                        case 1:
                            // Request Success
                            if (!TextUtils.isEmpty(code)) {
                                if (mListener != null)
                                    mListener.onAuthSuccess();
                            } else {
                                if (mListener != null) {
                                    // The countdown restarts only when a listener is set, so
                                    // without one a newly issued code does not reset the timer.
                                    startTimer();
                                    mListener.onReqCodeSuccess();
                                }
                            }
                            // Logged at error level for both success branches, not only when a
                            // code was issued.
                            ULog.e("인증 코드 발급에 성공했습니다.");
                            break;
                    }
                } catch (Exception e) {
                    Toast.makeText(getContext(), getContext().getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                } finally {
                    dismissLoadingDialog();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Covers timeouts and HTTP errors after the retry policy gives up. The dialog
                // stays open so the user can try again.
                Toast.makeText(getContext(), getContext().getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                dismissLoadingDialog();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The token and device ID are read when Volley builds the request body, not when
                // requestAuthCode is called.
                params.put("token", UserInformation.getInstance(mContext).getToken());
                params.put("mobile_addr", Setting.getInstance(mContext).getAndroidID());
                // A null code is sent as an empty string, so the server sees a request to issue a
                // code.
                params.put("authCode", code == null ? "" : code);
                return params;
            }
        };

        // Applies the base class policy (10 s timeout, default retries) before queueing. Adding
        // the request to the queue starts it.
        request.setRetryPolicy(getRequestPolicy());
        getRequestQueue().add(request);
    }

    /**
     * Hides the request panel and shows the input panel. Nothing in this class calls it, so the
     * switch is left to the caller, for example after onReqCodeSuccess.
     */
    public void showInputDialog() {
        mAuthRequestDialogLL.setVisibility(View.GONE);
        mAuthInputDialogLL.setVisibility(View.VISIBLE);
    }

    /**
     * Callbacks run on the main thread from the Volley response or a button. onReqCodeSuccess
     * fires after a code was issued, onAuthSuccess after a submitted code was accepted, and
     * onFinishApp after the user confirms closing.
     */
    public interface OnAuthCodeEventListener {
        void onReqCodeSuccess();
        void onAuthSuccess();
        void onFinishApp();
    }
}
