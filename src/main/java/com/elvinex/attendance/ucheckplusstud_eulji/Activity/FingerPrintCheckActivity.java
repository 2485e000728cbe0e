/*
 * Verifies the user before the screen named by NEXT_ACTIVITY_ID. onCreate listens for a
 * fingerprint through FingerprintUiHelper only when the permission, hardware and enrolled fingers
 * are all present; otherwise it opens a fallback dialog at once. The helper reports through
 * onAuthenticated or onError, and an error also leads to the fallback. Every success ends in
 * moveToNextActivity, while the fallback's onFinishApp closes this screen without moving on.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.Activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.elvinex.attendance.ucheckplusstud_eulji.Etc.MenuID;
import com.elvinex.attendance.ucheckplusstud_eulji.Fragment.FingerprintUiHelper;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud_eulji.R;
import com.elvinex.attendance.ucheckplusstud_eulji.View.AttendDialog.LoginAuthCheckingDialog;
import com.elvinex.attendance.ucheckplusstud_eulji.View.LockPassword.LoginPasswordCheckingDialog;

/**
 * Checks the user before the screen named by NEXT_ACTIVITY_ID opens: by fingerprint, or where the
 * device can't read one, by an auth code from the server (when the university uses auth codes)
 * or by the lock password.
 */
public class FingerPrintCheckActivity extends BaseFragmentActivity implements FingerprintUiHelper.Callback {

    private FingerprintUiHelper mFingerprintUiHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This replaces the base layout, so the base bar setters find no views here.
        setContentView(R.layout.fingerprint_check_activity);
        disableDrawer();

        FingerprintManager fingerprintManager = getSystemService(FingerprintManager.class);
        // All four conditions must hold; failing any one skips the sensor and goes straight to the
        // fallback.
        if (checkSelfPermission(Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED
                && fingerprintManager != null && fingerprintManager.isHardwareDetected()
                && fingerprintManager.hasEnrolledFingerprints()) {
            mFingerprintUiHelper = new FingerprintUiHelper(fingerprintManager,
                    findViewById(R.id.fingerprint_check_icon_iv),
                    findViewById(R.id.fingerprint_check_state_tv), this);
            mFingerprintUiHelper.startListening(null);
        } else {
            openAlternativeCheck();
        }
    }

    @Override
    public void onAuthenticated() {
        moveToNextActivity();
    }

    @Override
    public void onError() {
        openAlternativeCheck();
    }

    private void openAlternativeCheck() {
        // The university setting picks the fallback: "Y" in any case means the server auth-code
        // dialog, and anything else, including null, means the lock-password dialog.
        if ("Y".equalsIgnoreCase(UniversityInformation.getInstance(this).getAuthcodeUseYN())) {
            final LoginAuthCheckingDialog dialog = new LoginAuthCheckingDialog(this);
            dialog.setOnAuthCodeEventListener(new LoginAuthCheckingDialog.OnAuthCodeEventListener() {
                @Override
                public void onReqCodeSuccess() {
                    // After the code request succeeds, the dialog switches to code entry.
                    dialog.showInputDialog();
                }

                @Override
                public void onAuthSuccess() {
                    dialog.dismiss();
                    moveToNextActivity();
                }

                @Override
                public void onFinishApp() {
                    dialog.dismiss();
                    finish();
                }
            });
            dialog.show();
        } else {
            final LoginPasswordCheckingDialog dialog = new LoginPasswordCheckingDialog(this);
            dialog.setOnAuthCodeEventListener(new LoginPasswordCheckingDialog.OnAuthCodeEventListener() {
                @Override
                public void onReqCodeSuccess() {
                    dialog.showInputDialog();
                }

                @Override
                public void onAuthSuccess() {
                    dialog.dismiss();
                    moveToNextActivity();
                }

                @Override
                public void onFinishApp() {
                    dialog.dismiss();
                    finish();
                }
            });
            // 잠금 비밀번호가 이미 있으면 입력 화면부터
            if (!TextUtils.isEmpty(UserInformation.getInstance(this).getLockPassword())) {
                dialog.showInputDialog();
            }
            // show comes after showInputDialog, so with a saved lock password the dialog opens on
            // the input step.
            dialog.show();
        }
    }

    private void moveToNextActivity() {
        // Only ATTEND_HOME opens another screen; any other or missing id just finishes this one.
        if (MenuID.ATTEND_HOME.equals(getIntent().getStringExtra("NEXT_ACTIVITY_ID"))) {
            startActivity(new Intent(this, AttendanceCheckActivity.class));
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        // The helper is null when the fallback was used, so listening is stopped only if it was
        // started.
        if (mFingerprintUiHelper != null) {
            mFingerprintUiHelper.stopListening();
        }
        super.onDestroy();
    }
}
