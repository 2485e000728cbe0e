/*
 * Entry screen that either forwards an NFC launch straight to the NFC attendance screen or runs
 * the startup checks before any other screen opens. On a normal launch it records whether
 * Bluetooth was on. Each onResume then switches Bluetooth on, checks location providers and
 * runtime permissions, and finally calls initProcFinished once. That method either seeds default
 * university settings, sends an unregistered user to registration, or posts a token refresh
 * request with Volley. The Volley callbacks and the handler share one set of message codes: 0
 * refused, 1 refreshed, 2 server error, 3 fingerprint check and 4 network or parse failure. The
 * handler decides which screen comes next.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.Activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.elvinex.attendance.ucheckplusstud_eulji.Bluetooth.BluetoothHelper;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.Setting;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud_eulji.R;
import com.elvinex.attendance.ucheckplusstud_eulji.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud_eulji.Util.RootUtil;
import com.elvinex.attendance.ucheckplusstud_eulji.Util.ULog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class IntroActivity extends BaseFragmentActivity {
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult ignores results that
     * carry any other code.
     */
    private final int PERMISSION_REQ_CODE = 1818;
    private Context mContext;
    private Handler mInitHandler;
    private RelativeLayout mSplashRL;
    /**
     * Set by the first permission result. Afterwards demandPermission sends no new request and
     * later results for the same code are ignored, so each activity instance asks only once.
     */
    private boolean mCheckPermission;
    /**
     * Guards initProcFinished so the routing and the token request run at most once, even when
     * both the permission result and a later onResume reach it.
     */
    private boolean mInitProcStarted;
    
    private LinearLayout mRuntimePermissionLL;
    private Button mRuntimePermissionDemandBtn;

    protected RequestQueue mRequestQueue;
    /**
     * Milliseconds, used as the socket timeout in mPolicy.
     */
    protected final int SOCKET_TIMEOUT = 10000;
    protected RetryPolicy mPolicy;
    
    /**
     * All five must be granted for checkIfAlreadyhavePermission to return true; demandPermission
     * requests the whole array in one call.
     */
    private String[] mNeedPermission = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CAMERA
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A launch by an NFC tag dispatch is forwarded and the activity ends before any layout,
        // queue or handler is set up. Calling finish in onCreate makes the system skip onStart and
        // onResume, so the fields left unset here are never reached.
        Intent intent = getIntent();
        String action = intent.getAction();
        // NFC 관련 부분
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
            // NFC에 의한 실행
            String mac = CommonUtil.getNfcMAC(getIntent());
            ULog.e("NFC에 의한 실행, MAC : "+mac);

            Tag myTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            String tagData = CommonUtil.getNfcTag(intent, myTag);
            ULog.e("TAG 데이터 : "+tagData);

            Intent nfcIntent = new Intent(getContext(), NFCAttendanceActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses an NFC attendance screen already on top of the
            // stack instead of stacking a second copy.
            nfcIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            nfcIntent.putExtra("NFC_MAC", mac);
            nfcIntent.putExtra("NFC_TAG", tagData);
            // NDEF 형식이 아닌 태그는 형식 없이 넘긴다.
            nfcIntent.putExtra("NFC_TYPE", Ndef.get(myTag) != null ? Ndef.get(myTag).getType() : "");

            startActivity(nfcIntent);
            finish();
            return;
        } else {
            ULog.i("통상 실행.");
            setContentView(R.layout.intro);
        }

        say(getResources().getString(R.string.tts_ucheck_start));

        mContext = this;
        
        disableDrawer();

        mRequestQueue = Volley.newRequestQueue(mContext);
        // Zero retries with a 10000 ms timeout means one attempt; a single timeout goes straight
        // to the error listener.
        mPolicy = new DefaultRetryPolicy(SOCKET_TIMEOUT, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        mSplashRL = findViewById(R.id.splash_intro_rl);

        mRuntimePermissionLL = findViewById(R.id.runtime_permission_introduce_ll);
        mRuntimePermissionDemandBtn = findViewById(R.id.runtime_permission_introduce_btn);
        mRuntimePermissionDemandBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                demandPermission();
            }
        });

        // Recorded before onResume can switch Bluetooth on, so the exit paths (permission refusal,
        // closing the GPS dialog) can turn the adapter back off when it was off at launch.
        if (BluetoothHelper.getInstance().bluetoothIsEnabled()) {
            Setting.getInstance(this).setLastBluetoothState(true);
        } else {
            Setting.getInstance(this).setLastBluetoothState(false);
        }
        
        // Created without a looper argument, the handler runs on the thread that built it, the
        // main thread here, so its dialogs and activity starts happen on the UI thread. The
        // msg.what values come from requestRefreshToken and checkFingerprint.
        mInitHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                AlertDialog.Builder builder;
                switch (msg.what) {
                    default:
                        finish();
                        break;
                    case 0: // 토큰갱신 실패
                        // msg.obj carries the server's value string, which is mapped to a message
                        // resource for the toast.
                        String failCode = (String) msg.obj;
                        if (!TextUtils.isEmpty(failCode)) {
                            Toast.makeText(mContext, CommonUtil.getResultMsgResFromResultString(failCode, mContext), Toast.LENGTH_SHORT).show();
                            
                            // 만약 토큰이슈가 생겼을 경우라면
                            if(failCode.equalsIgnoreCase("error.api.tokeninvalid")) {
                                ULog.i("토큰 무효, 재로그인 필요");

                                // 토큰을 지워서 신규 로그인처럼 작동하도록 함
                                UserInformation.getInstance(mContext).clearData();

                                // 마지막 데이터 클리어
                                Setting.getInstance(mContext).setLastUpdateDate(null);
                                
                                // 등록으로 넘김
                                Intent intent = new Intent(mContext, RegistStudActivity.class);
                                // NEW_TASK with CLEAR_TASK removes every existing activity in the
                                // task, so back does not return to screens opened with the
                                // rejected token.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                        }
                        // Reached after the registration start too, so the intro screen does not
                        // stay behind it.
                        finish();
                        break;
                    case 1: // 토큰갱신 성공
                        // Message 1 arrives one second after the new token, role, ids and name
                        // were stored.
                        checkFingerprint();
                        break;
                    case 2: // 토큰갱신 오류
                        String error = (String) msg.obj;
                        if (!TextUtils.isEmpty(error)) {
                            Toast.makeText(mContext, CommonUtil.getResultMsgResFromResultString(error, mContext), Toast.LENGTH_SHORT).show();
                        }
                        finish();
                        break;
                    case 3:
                        // Sent by checkFingerprint when the university setting requires
                        // fingerprint; HOME is passed as NEXT_ACTIVITY_ID.
                        Intent intent = new Intent(IntroActivity.this, FingerPrintCheckActivity.class);
                        intent.putExtra("NEXT_ACTIVITY_ID", "HOME");
                        startActivity(intent);
                        finish();
                        break;
                    case 4:
                        // Posted after a network error or a response that could not be handled.
                        // Ignore continues with the stored user data, retry sends a new refresh
                        // request, and close ends the activity. If the activity is already
                        // finishing, it finishes instead of showing the dialog.
                        say(getString(R.string.error_cont_ignore));
                        builder = new AlertDialog.Builder(getContext());
                        builder.setCancelable(false);

                        builder.setTitle(getString(R.string.dialog_tag));
                        builder.setMessage(getString(R.string.error_cont_ignore));
                        builder.setPositiveButton(getString(R.string.ignore), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                say(getString(R.string.ignore));

                                checkFingerprint();
                            }
                        });

                        builder.setNeutralButton(getString(R.string.retry_btn), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestRefreshToken(getContext());
                            }
                        });
                        builder.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                say(getString(R.string.close));
                                finish();
                            }
                        });

                        if (!isFinishing()) {
                            builder.show();
                        } else {
                            finish();
                        }
                }
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // onResume runs again after the permission dialog closes and after returning from location
        // settings, so these checks repeat each time the screen comes back; the mInitProcStarted
        // flag keeps the final step single.
        if(startBluetoothCheck()) {
            ULog.i("블루투스가 꺼져 있으면 켠다.");
            
            // Below Android 6.0 there are no runtime permissions, so the location and permission
            // checks are skipped.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ULog.i("6.0버전 이상이므로 GPS 위치권한도 체크");
                
                checkGPSStatus();
            } else {
                initProcFinished();
            }
        } else {
            ULog.e("[오류] 블루투스 체크 실패. 블루투스 체크 실패 안내 팝업 출력");
            
            // Shown when the adapter could not be enabled; its only button ends the activity.
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.dialog_tag));
            builder.setMessage(getString(R.string.bluetooth_init_failed));

            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });

            if(!isFinishing()) {
                builder.show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        boolean readyForInit;
        switch (requestCode) {
            case PERMISSION_REQ_CODE: {
                // Only the first result is handled; mCheckPermission also stops demandPermission
                // from asking again.
                if(!mCheckPermission) {
                    mCheckPermission = true;
                    readyForInit = true;

                    // One refused permission is enough to stop the scan; an empty grantResults
                    // array leaves readyForInit true.
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            readyForInit = false;
                            break;
                        }
                    }

                    if (readyForInit) {
                        ULog.i("6.0+ 런타임 요청 권한 상태 허용됨 확인");

                        initProcFinished();
                    } else {
                        Toast.makeText(mContext, getString(R.string.reject_permission_error), Toast.LENGTH_LONG).show();

                        // 앱 종료시 기존 블루투스 상태 호환되게 처리.
                        if(!Setting.getInstance(mContext).getLastBluetoothState()) {
                            BluetoothHelper.getInstance().disableBluetoothAdapter();
                        }

                        finish();
                    }
                }
            }
            break;
        }
    }

    private boolean checkIfAlreadyhavePermission() {
        int result;
        int cntPermission = 0;

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            // Counts granted entries and compares the count with the array length. For example,
            // four of five granted gives 4 against 5 and returns false.
            for(int i = 0 ; i < mNeedPermission.length ; i++) {
                result = ContextCompat.checkSelfPermission(this, mNeedPermission[i]);
                if(result == PackageManager.PERMISSION_GRANTED) {
                    cntPermission++;
                }
            }

            if(cntPermission == mNeedPermission.length) {
                return true;
            } else {
                return false;
            }
        }
    }
    
    // 액티비티 초기설정이 완료되었을 때
    private void initProcFinished() {
        // 권한 허용 결과와 뒤따르는 onResume 이 함께 부르더라도 한 번만 진행한다.
        if (mInitProcStarted) {
            return;
        }
        mInitProcStarted = true;
        ULog.i("처리 완료. 홈 화면으로 이동.");
        // Clears any stored Bluetooth MAC address before routing.
        Setting.getInstance(this).setBluetoothMacAddress(null);
        
        UniversityInformation instance = UniversityInformation.getInstance(this);
        
        String code = instance.getUniversityCode();
        String name = instance.getUniversityName();
        String url = instance.getUniversityUrl();

        // Code, name and URL must all be non-empty. A single empty one sends control to the
        // default branch below, which overwrites every stored university value.
        if(!TextUtils.isEmpty(code) && !TextUtils.isEmpty(name) && !TextUtils.isEmpty(url)) {
            if(checkAuth()) {
                ULog.i("사용자 정보 존재 확인됨. 토큰 갱신 시도.");
                requestRefreshToken(IntroActivity.this);
            } else {
                ULog.i("사용자 정보 없음, 학생등록 화면으로 이동.");

                startActivity(new Intent(this, RegistStudActivity.class));
                finish();
            }
        } else {
            // clearData runs first, so fields not set below start empty. This branch opens the
            // attendance check screen without checkAuth or a token refresh.
            instance.clearData();
            instance.setUniversityCode("Eulji"); // 유니버시티 코드
            instance.setUniversityName("샘플대학교"); // 유니버시티 이름
            instance.setUniversityEName("Sample University "); // 유니버시티 영문 이름
            instance.setUniversityUrl("http://attendance.example/api"); // 유니버시티 API 주소
            instance.setFingerprintUseYN("N"); // 유니버시티 Fingerprint 사용여부
            instance.setUniversityMobileOpenYn("N"); // 유니버시티 모바일 오픈 여부
            instance.setUniversityContacts(""); // 유니버시티 연락처 정보
            instance.setHomeUrl("http://attendance.example"); // 홈 주소
            instance.setAuthcodeUseYN("N"); // 인증번호 사용 여부
            instance.setUseKakaoContactsUrl("http://pf.kakao.com/_example"); // 카카오 채널 주소
            instance.setUseKakaoContactsYN("Y"); // 카카오 채널 사용여부

            Intent intent = new Intent(getContext(), AttendanceCheckActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        }
    }

    private void demandPermission() {
        // The request is sent only on Android 6.0 or later, where requestPermissions exists, and
        // only while no result has been handled yet.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !mCheckPermission) {
            requestPermissions(mNeedPermission, PERMISSION_REQ_CODE);
        }
    }

    // GPS 상태를 체크한다.
    private void checkGPSStatus() {
        ULog.i("문제 단말 여부 : " + CommonUtil.checkDeviceHasGPSIssue());
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The warning appears only when the device is flagged by CommonUtil or runs Android 8.0 or
        // later, and both the GPS and network location providers are off. Either provider being on
        // is enough to continue.
        if ((CommonUtil.checkDeviceHasGPSIssue() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) &&
                !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            openGPSWarningDialog();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // With every permission granted it moves on directly. Otherwise the splash gives
                // way to the explanation panel, whose button calls demandPermission.
                if (checkIfAlreadyhavePermission()) {
                    initProcFinished();
                } else {
                    // 스플래시 숨기고 런타임 퍼미션 요청 UI 출력
                    mSplashRL.setVisibility(View.GONE);
                    mRuntimePermissionLL.setVisibility(View.VISIBLE);

                    // 아래 버튼을 누르면 권한을 요청한다.
                }
            }
        }
    }

    // GPS가 꺼져있다는 팝업 창을 띄운다.
    private void openGPSWarningDialog() {
        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setTitle(getString(R.string.dialog_tag));
        ab.setMessage(getString(R.string.turnoff_gps_feature));
        ab.setCancelable(false);

        // Retry runs the whole check again. The settings button only dismisses the dialog, and
        // onResume calls checkGPSStatus again when the user comes back.
        ab.setPositiveButton(getString(R.string.retry_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                checkGPSStatus();
            }
        });
        ab.setNeutralButton(getString(R.string.pref_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });

        ab.setNegativeButton(getString(R.string.close_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 앱 종료시 기존 블루투스 상태 호환되게 처리.
                if(!Setting.getInstance(mContext).getLastBluetoothState()) {
                    BluetoothHelper.getInstance().disableBluetoothAdapter();
                }

                finish();
            }
        });

        if(!isFinishing()) {
            ab.show();
        }
    }
    
    // 블루투스 체크
    private boolean startBluetoothCheck() {
        // Starts true so an adapter that is already on counts as success; otherwise the return
        // value of enableBluetoothAdapter decides.
        boolean getResult = true;
 
        if(!BluetoothHelper.getInstance().bluetoothIsEnabled()) {
            ULog.i("블루투스 상태가 꺼져있어서 켬.");
            getResult = BluetoothHelper.getInstance().enableBluetoothAdapter();    
        }

        return getResult;
    }

    // 학생 등록 이후 생성된 사용자 정보가 있는지 확인하는 메소드
    private boolean checkAuth() {
        boolean existUserInfoYN = false;

        UserInformation instance = UserInformation.getInstance(this);

        String studentName = instance.getStudentName();
        String token = instance.getToken();
        String userId = instance.getsNumber();

        // A user counts as registered only when name, token and student number are all non-empty.
        if(!TextUtils.isEmpty(studentName) && !TextUtils.isEmpty(token) && !TextUtils.isEmpty(userId)) {
            existUserInfoYN = true;
        }

        return existUserInfoYN;
    }

    // 지문 인증 사용 여부에 따라 다음 화면으로 이동
    private void checkFingerprint() {
        ULog.i("지문 인증 여부 확인");

        String fingerUseYN = UniversityInformation.getInstance(getContext()).getFingerprintUseYN();

        // The comparison ignores case, so "y" also requires fingerprint; an empty or any other
        // value skips it.
        if(!TextUtils.isEmpty(fingerUseYN) && fingerUseYN.equalsIgnoreCase("Y")) {
            ULog.e("지문 인증 필요.");
            mInitHandler.sendEmptyMessage(3);
        } else {
            ULog.e("지문 인증 불필요");

            Intent intent = new Intent(IntroActivity.this, AttendanceCheckActivity.class);
            startActivity(intent);
            finish();
        }
    }

    // 서버에서 준 토큰을 재발급을 요청하는 메소드
    private synchronized void requestRefreshToken(final Context context) {
        ULog.e("responseRefreshToken 호출됨");

        UniversityInformation instance = UniversityInformation.getInstance(context);

        // The refresh path is appended to the stored university URL, which initProcFinished has
        // checked as non-empty before the first call.
        String url = instance.getUniversityUrl() + "/sacApp2/refreshToken.do";

        StringRequest request = new StringRequest(Request.Method.POST,
                url,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            ULog.i("responseRefreshToken 응답 수신");

                            if (!TextUtils.isEmpty(response)) {
                                JSONObject responseObj = new JSONObject(response);
                                // optInt yields 0 when result is missing or not a number, so such
                                // a response takes the refusal branch.
                                int result = responseObj.optInt("result");
                                JSONObject valueObj = responseObj.optJSONObject("value");


                                switch (result) {
                                    default:
                                        ULog.e("[오류] 알수없는 결과코드 : " + responseObj.optString("value"));
                                        // Unknown codes are posted with their own number as
                                        // msg.what and the text "error" as the object.
                                        mInitHandler.sendMessage(Message.obtain(mInitHandler, result, "error"));
                                        break;
                                    case 0:
                                        mInitHandler.sendMessage(Message.obtain(mInitHandler, result, responseObj.optString("value")));
                                        break;
                                    case 1:
                                        // valueObj holds the refreshed user fields. If value is
                                        // missing, these calls throw and the catch below posts
                                        // message 4.
                                        String tokenCode = valueObj.optString("token");
                                        String roleName = valueObj.optString("role");
                                        String userIdName = valueObj.optString("user_id");
                                        String studentName = valueObj.optString("user_nm");
                                        String studentNumber = valueObj.optString("user_no");
                                        String carrierCheck = valueObj.optString("carrier_check");

                                        UserInformation instance = UserInformation.getInstance(mContext);

                                        instance.setToken(tokenCode);
                                        instance.setRole(roleName);
                                        instance.setUserID(userIdName);
                                        instance.setsNumber(studentNumber);
                                        instance.setStudentName(studentName);

                                        instance.setCarrierCheck(carrierCheck);

                                        // The one-second delay comes before message 1 moves on to
                                        // the fingerprint check.
                                        mInitHandler.sendEmptyMessageDelayed(result, 1000);
                                        break;
                                    case 2:
                                        mInitHandler.sendMessage(Message.obtain(mInitHandler, result, responseObj.optString("value")));
                                        break;
                                }
                            }
                        } catch (Exception e) {
                            // Any exception while parsing or storing, such as malformed JSON, ends
                            // in message 4, the same dialog as a network error.
                            mInitHandler.sendEmptyMessageDelayed(4, 1000);
                        }
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Timeouts and HTTP errors also post message 4 after one second, which
                        // lets the user ignore, retry or close.
                        mInitHandler.sendEmptyMessageDelayed(4, 1000);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                // Sends the current token together with the root check result and the device
                // language.
                params.put("token", UserInformation.getInstance(context).getToken());

                // 루팅 여부 전달
                params.put("is_rooted", RootUtil.isDeviceRooted() ? "Y" : "N");
                params.put("locale", CommonUtil.getDeviceLanguage(getContext()));
                ULog.e("리프레시 토큰 요청 파라미터 설정");

                return params;
            }
        };

        // Applies the single-attempt policy built in onCreate.
        request.setRetryPolicy(mPolicy);

        mRequestQueue.add(request);
    }
}
