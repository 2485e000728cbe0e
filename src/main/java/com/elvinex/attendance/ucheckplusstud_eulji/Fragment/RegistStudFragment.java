/*
 * Registers a student on this device. It shows the chosen university, takes an ID and password,
 * and posts them, each AES-encrypted and hex-encoded, to either the university server's token
 * endpoint or its phone-reset endpoint. Each button handler checks the terms flag, the ID and the
 * password in that order before any request is built. Both requests use the queue and retry policy
 * inherited from BaseFragment. A successful login stores the returned student data in
 * UserInformation, marks the database for upgrade and moves to the attendance screen; other
 * outcomes are passed to say and shown as a toast or dialog.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.Fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.common.io.BaseEncoding;
import com.elvinex.attendance.ucheckplusstud_eulji.Activity.AttendanceCheckActivity;
import com.elvinex.attendance.ucheckplusstud_eulji.Activity.IntroActivity;
import com.elvinex.attendance.ucheckplusstud_eulji.Activity.RegistUnivActivity;
import com.elvinex.attendance.ucheckplusstud_eulji.Encryption.AESHelper;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.IntroInformation;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.Setting;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud_eulji.R;
import com.elvinex.attendance.ucheckplusstud_eulji.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud_eulji.Util.RootUtil;
import com.elvinex.attendance.ucheckplusstud_eulji.Util.ULog;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.security.Key;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Screen behind student registration; every view reference below is filled by bindEvent, and the
 * two request methods read the ID and password fields when Volley builds their bodies.
 */
public class RegistStudFragment extends BaseFragment {
    private TextView mSelectedUnivNameTv;
    private EditText mIDEt;
    private EditText mPWEt;
    private Button mAuthStudentBtn;
    private Button mInitAllDataBtn;
    private Button mChangePhoneNumberBtn;
    /**
     * Set just before each request is queued, null until the first one; dismissLoadingDialog
     * closes it in every reply and error path and in onDestroy.
     */
    private ProgressDialog mLoadingDialog;
    /**
     * Checkbox image that the click handler flips together with the stored terms flag; the buttons
     * consult the stored flag, not this image.
     */
    private ImageView mAgreementIv;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // BaseFragment drops a reply that comes after the fragment is gone, so its loading dialog
        // is closed here.
        dismissLoadingDialog();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; bindEvent then keeps references to its views in the fields
        // above, so it must run before any listener fires.
        View v = inflater.inflate(R.layout.regist_student_fragment, null);
        bindEvent(v);
        return v;
    }

    /**
     * Looks up each view and attaches all click handlers. The ID and password EditTexts stored
     * here are read again later, inside getParams, so they must stay bound to this view for as
     * long as a request is pending.
     */
    private void bindEvent(View v){
        mSelectedUnivNameTv = v.findViewById(R.id.regist_student_univ_name_tv);
        mIDEt = v.findViewById(R.id.regist_student_id_field_et);
        mPWEt = v.findViewById(R.id.regist_student_pw_field_et);
        mAuthStudentBtn = v.findViewById(R.id.regist_student_auth_btn);
        mInitAllDataBtn = v.findViewById(R.id.regist_student_clear_all_btn);
        mChangePhoneNumberBtn = v.findViewById(R.id.regist_change_phonenumber_btn);

        mAgreementIv = v.findViewById(R.id.regist_student_agreement_iv);

        // The device language is compared case-insensitively with "ko": Korean shows the stored
        // Korean university name, and every other language shows the English one.
        if(CommonUtil.getDeviceLanguage(getContext()).equalsIgnoreCase("ko")){
            mSelectedUnivNameTv.setText(UniversityInformation.getInstance(getContext()).getUniversityName());
        }else{
            mSelectedUnivNameTv.setText(UniversityInformation.getInstance(getContext()).getUniversityEName());
        }

        // 학교 이름을 누르면 학교를 다시 고른다.
        mSelectedUnivNameTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the university picker and finishes the host activity, so going back from
                // the picker does not return to this screen.
                startActivity(new Intent(getContext(), RegistUnivActivity.class));
                getActivity().finish();
            }
        });

        // The terms flag is reset to agreed each time the view is built, so a refusal from an
        // earlier visit does not carry over; the checkbox handler below flips it from this
        // starting value.
        Setting.getInstance(getContext()).setTermsAgreeState(true);

        mAgreementIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles on the stored flag rather than on the image: agreed becomes disagreed
                // with an empty box and a spoken notice, and disagreed becomes agreed with a
                // checked box.
                if(Setting.getInstance(getContext()).getTermsAgreeState()){
                    mAgreementIv.setImageResource(android.R.drawable.checkbox_off_background);
                    say(getString(R.string.tts_disagree_aggrement));
                    Setting.getInstance(getContext()).setTermsAgreeState(false);
                }else{
                    mAgreementIv.setImageResource(android.R.drawable.checkbox_on_background);
                    say(getString(R.string.tts_agree_aggrement));
                    Setting.getInstance(getContext()).setTermsAgreeState(true);
                }
            }
        });
        // Login button. Only the first failing check among terms, ID and password is reported. The
        // emptiness checks test the raw text, so a field of only spaces passes here and is then
        // sent trimmed to an empty string.
        mAuthStudentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                say(getString(R.string.tts_click_login));
                if (!Setting.getInstance(getContext()).getTermsAgreeState()) {

                    say(getString(R.string.agree_warning));
                    Toast.makeText(getContext(), getString(R.string.agree_warning), Toast.LENGTH_SHORT).show();
                    return;
                }else if (TextUtils.isEmpty(mIDEt.getText().toString())) {
                    say(getString(R.string.id_warning));
                    Toast.makeText(getContext(), getString(R.string.id_warning), Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(mPWEt.getText().toString())) {
                    say(getString(R.string.pw_warning));
                    Toast.makeText(getContext(), getString(R.string.pw_warning), Toast.LENGTH_SHORT).show();
                } else {
                    mLoadingDialog = ProgressDialog.show(
                            getContext(),
                            getString(R.string.authentication),
                            getString(R.string.login) + "\n" + getString(R.string.waiting));
                    // Not cancelable, so back or an outside touch cannot close it; only
                    // dismissLoadingDialog does, once a reply or error arrives.
                    mLoadingDialog.setCancelable(false);
                    // Token endpoint on the server of the university chosen earlier, built by
                    // appending the path to the stored base URL.
                    String url = UniversityInformation.getInstance(getContext()).getUniversityUrl()+ "/sacApp2/getToken.do";

                    requestAuthUser(url);
                }
            }
        });

        // Reset button: after confirmation it wipes all local user data and restarts at the intro
        // screen in a new, cleared task, so no earlier screen is left on the back stack.
        mInitAllDataBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                say(getString(R.string.tts_click_init)+getString(R.string.check_all_data_lost));
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(getString(R.string.dialog_tag));
                builder.setMessage(getString(R.string.check_all_data_lost));
                builder.setPositiveButton(getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CommonUtil.clearAllLocalUserData(getContext());

                        Intent intent = new Intent(getContext(), IntroActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        getActivity().finish();
                    }
                });
                builder.setNegativeButton(getString(R.string.close), null);
                // A dialog is shown only while the host activity is not finishing, because showing
                // one on a finishing activity can fail with a window error.
                if(!getActivity().isFinishing()){
                    builder.show();
                }
            }
        });

        // Phone-change button runs the same three checks as login, in the same order, but asks for
        // confirmation in procPhoneInit instead of sending right away.
        mChangePhoneNumberBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                say(getString(R.string.tts_click_change_phone));
                if (!Setting.getInstance(getContext()).getTermsAgreeState()) {

                    say(getString(R.string.agree_warning));
                    Toast.makeText(getContext(), getString(R.string.agree_warning), Toast.LENGTH_SHORT).show();
                    return;
                }else if (TextUtils.isEmpty(mIDEt.getText().toString())) {
                    say(getString(R.string.id_warning));
                    Toast.makeText(getContext(), getString(R.string.id_warning), Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(mPWEt.getText().toString())) {
                    say(getString(R.string.pw_warning));
                    Toast.makeText(getContext(), getString(R.string.pw_warning), Toast.LENGTH_SHORT).show();
                } else {
                    procPhoneInit();
                }
            }
        });
    }

    /**
     * Confirmation dialog that cannot be dismissed by back or an outside touch. Only the confirm
     * button shows the loading dialog and sends the phone-reset request; cancel leaves everything
     * unchanged.
     */
    private void procPhoneInit(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.dialog_tag));
        builder.setMessage(getString(R.string.change_phonenumber_confirm));
        builder.setPositiveButton(getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mLoadingDialog = ProgressDialog.show(
                        getContext(),
                        getString(R.string.authentication),
                        getString(R.string.phone_init) + "\n" + getString(R.string.waiting));
                mLoadingDialog.setCancelable(false);
                // Phone-reset endpoint on the same university server as the login request.
                String url = UniversityInformation.getInstance(getContext()).getUniversityUrl()+ "/sacApp2/phoneInit.do";

                requestPhoneInit(url);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel_btn), null);
        if(!getActivity().isFinishing()){
            builder.show();
        }
    }

    /**
     * Posts the encrypted credentials and device details to url, and Volley delivers the reply to
     * these listeners on the main thread. The JSON reply carries an integer result: 0 shows the
     * mapped message in a dialog, 1 stores the user and leads to the attendance screen, and 2
     * shows the mapped message as a toast. Any other value only closes the loading dialog.
     */
    private void requestAuthUser(String url){
        ULog.e("url : "+url);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>(){
            @Override
            public void onResponse(String response) {
                try {
                    // the response carries the user token, so only its length is logged
                    ULog.i("responseAuthUser : "+response.length());
                    JSONObject jsonObject = new JSONObject(response);
                    // optInt gives 0 when result is missing or not numeric, so such a reply takes
                    // the failure branch.
                    int result = jsonObject.optInt("result");
                    switch(result){
                        case 0://fail
                        {
                            String resultValue = jsonObject.optString("value");
                            if(!TextUtils.isEmpty(resultValue)) {
                                // CommonUtil turns the server's value code into a display message,
                                // which is both passed to say and shown in the dialog.
                                String errorMsg = CommonUtil.getResultMsgResFromResultString(resultValue, getContext());
                                say(errorMsg);

                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                builder.setTitle(getString(R.string.dialog_tag));
                                builder.setMessage(errorMsg);
                                builder.setPositiveButton(getString(R.string.ok), null);
                                if(!getActivity().isFinishing()){
                                    builder.show();
                                }
                            }else{
                                // An empty or missing value falls back to the bundled no-data
                                // message as a short toast.
                                say(getString(R.string.no_data));
                                Toast.makeText(getContext(), getString(R.string.no_data), Toast.LENGTH_SHORT).show();
                            }
                            break;
                        }
                        case 1://success
                        {
                            // optJSONObject returns null when value is missing or is not an
                            // object; then nothing is stored and no dialog appears, and only the
                            // loading dialog is closed.
                            JSONObject authUserData = jsonObject.optJSONObject("value");
                            if(authUserData != null) {
                                // optString turns any missing field into an empty string, so empty
                                // values rather than nulls are stored in UserInformation.
                                String sNumber = authUserData.optString("user_no");
                                String studentName = authUserData.optString("user_nm");
                                String token = authUserData.optString("token");
                                String role = authUserData.optString("role");
                                String carrierCheck = authUserData.optString("carrier_check");

                                // The ID is stored as the request sent it, trimmed.
                                String userID = mIDEt.getText().toString().trim();
                                UserInformation userInformation = UserInformation.getInstance(getContext());
                                userInformation.setUserID(userID);
                                userInformation.setsNumber(sNumber);
                                userInformation.setStudentName(studentName);
                                userInformation.setToken(token);
                                userInformation.setRole(role);
                                userInformation.setCarrierCheck(carrierCheck);

                                // Flags the local database for upgrade now that a new user has
                                // been stored.
                                Setting.getInstance(getContext()).setNeedDBUpgrade(true);

                                // Saves the agreed state again; a login only gets this far when
                                // the flag was already true at click time.
                                Setting.getInstance(getContext()).setTermsAgreeState(true);

                                say(getString(R.string.certification_complete));

                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                                // The success dialog cannot be dismissed by back or an outside
                                // touch, so the user leaves it only through OK, which moves on.
                                builder.setCancelable(false);
                                builder.setTitle(getString(R.string.success))
                                        .setMessage(getString(R.string.certification_complete))
                                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                say(getString(R.string.ok));
                                                Intent intent = new Intent(getContext(), AttendanceCheckActivity.class);
                                                // CLEAR_TOP with SINGLE_TOP reuses an attendance
                                                // screen already in the task instead of stacking a
                                                // second one; the host activity then finishes with a
                                                // fade.
                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                startActivity(intent);
                                                getActivity().overridePendingTransition(R.anim.fade, R.anim.hold);
                                                getActivity().finish();
                                            }
                                        });
                                if(!getActivity().isFinishing()){
                                    builder.show();
                                }
                            }
                            break;
                        }
                        case 2://error message
                        {
                            // Result 2 reports the mapped message as a short toast instead of a
                            // dialog.
                            String resultValue = jsonObject.optString("value");
                            if(!TextUtils.isEmpty(resultValue)){
                                String errorMsg = CommonUtil.getResultMsgResFromResultString(resultValue, getContext());
                                say(errorMsg);

                                Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                            }else{
                                say(getString(R.string.no_data));
                                Toast.makeText(getContext(), getString(R.string.no_data), Toast.LENGTH_SHORT).show();
                            }
                            break;
                        }
                    }
                }catch (Exception e){
                    // Reached when the reply is not valid JSON or any step above throws, and
                    // reported to the user as a network error.
                    say(getString(R.string.network_error));

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(getString(R.string.failed))
                            .setMessage(getString(R.string.network_error))
                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    say(getString(R.string.ok));
                                }
                            });
                    if(!getActivity().isFinishing()){
                        builder.show();
                    }
                }finally{
                    // Runs for every reply, including one that throws, so a reply of any kind
                    // closes the loading dialog.
                    dismissLoadingDialog();
                }
            }
        }, new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley calls this for timeouts, connection failures and HTTP error statuses once
                // the retry policy is used up; the reply body is not parsed here.
                ULog.e("error : "+error.getMessage());
                dismissLoadingDialog();

                say(getString(R.string.network_error));

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(getString(R.string.failed))
                        .setMessage(getString(R.string.network_error))
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                say(getString(R.string.ok));
                            }
                        });
                if(!getActivity().isFinishing()){
                    builder.show();
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams(){
                Map<String, String> params = new HashMap<>();
                String androidID = Setting.getInstance(getContext()).getAndroidID();
                String userID = mIDEt.getText().toString().trim();
                String userPW = mPWEt.getText().toString().trim();

                String osRelease = Build.VERSION.RELEASE;
                String phoneModel = Build.MODEL;
                // Sent as the third field of "mos": the installed version code, as requestPhoneInit
                // sends it.
                int appVersion = CommonUtil.getCurrentVersionCode(getContext());

                Key cipherKey = AESHelper.makeHashKey(CommonUtil.getAESHash());

                ByteArrayOutputStream bos = new ByteArrayOutputStream();

                // encrypt writes the ciphertext into bos and reports success; if it fails,
                // encryptID stays null.
                boolean encryptSuccess = AESHelper.encrypt(cipherKey, new String(IntroInformation.getInstance().getIntroImageName(), Charset.forName("UTF-8")), userID.getBytes(Charset.forName("UTF-8")), bos);

                String encryptID = null;
                if(encryptSuccess){
                    byte[] encrypted = bos.toByteArray();
                    // Guava base16 gives uppercase hex, two characters per byte, so a 16-byte
                    // ciphertext becomes a 32-character string.
                    encryptID = BaseEncoding.base16().encode(encrypted);
                }

                String encryptPW = null;
                // A fresh stream keeps the ID ciphertext out of the password bytes.
                bos = new ByteArrayOutputStream();
                encryptSuccess = AESHelper.encrypt(cipherKey, new String(IntroInformation.getInstance().getIntroImageName(), Charset.forName("UTF-8")), userPW.getBytes(Charset.forName("UTF-8")), bos);
                if(encryptSuccess){
                    byte[] encrypted = bos.toByteArray();
                    encryptPW = BaseEncoding.base16().encode(encrypted);
                }

                try{
                    // Closing a ByteArrayOutputStream has no effect by its contract; the catch
                    // exists only because close declares IOException.
                    bos.close();
                }catch(Exception e){

                }

                // Keys are the server's form field names: id and pwd carry hex ciphertext, and
                // maddr carries the Android ID stored in Setting.
                params.put("id", encryptID);
                params.put("pwd", encryptPW);
                params.put("maddr", androidID);
                // apptype and is_rooted are sent only by this login request, not by the
                // phone-reset one.
                params.put("apptype", "as2");
                // Locale.ROOT keeps the digits ASCII whatever the device locale; for example,
                // release 13, model M1 and version code 42 give 13;M1;42.
                params.put("mos",String.format(Locale.ROOT, "%s;%s;%d",osRelease, phoneModel, appVersion));
                // Root status goes as the single letter Y or N.
                params.put("is_rooted", RootUtil.isDeviceRooted()?"Y":"N");
                params.put("locale", CommonUtil.getDeviceLanguage(getContext()));
                return params;
            }
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Adds no headers of its own; the form content type comes from Volley's
                // getBodyContentType, not from this map.
                return super.getHeaders();
            }
        };

        // Queuing sends the request asynchronously, so this method returns before any reply
        // arrives.
        stringRequest.setRetryPolicy(mPolicy);
        mRequestQueue.add(stringRequest);
    }

    /**
     * Posts the same encrypted ID and password with device details to the phone-reset url. No
     * apptype or is_rooted is sent, and a success stores nothing locally; the user only sees the
     * server's message.
     */
    private void requestPhoneInit(String url){
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>(){
            @Override
            public void onResponse(String response) {
                try{
                    ULog.i("responsePhoneInit : "+response);
                    JSONObject jsonObject = new JSONObject(response);

                    int result = jsonObject.optInt("result");

                    // value is read once for every branch; optString makes it empty, never null,
                    // when it is absent.
                    String resultValue = jsonObject.optString("value");

                    switch(result){
                        case 0:
                        {
                            if(!TextUtils.isEmpty(resultValue)){
                                // The raw code is replaced by its display message before it is
                                // passed to say and shown.
                                resultValue = CommonUtil.getResultMsgResFromResultString(resultValue, getContext());
                                say(resultValue);
                                Toast.makeText(getContext(), resultValue, Toast.LENGTH_SHORT).show();
                            }else{
                                say(getString(R.string.no_data));
                                Toast.makeText(getContext(), getString(R.string.no_data), Toast.LENGTH_SHORT).show();
                            }
                            break;
                        }
                        case 1: //success
                        {
                            // optString never returns null, so this branch runs for every result
                            // of 1.
                            if(resultValue != null){
                                // A non-empty result_msg from the server is shown as it is;
                                // otherwise the bundled sent message is used.
                                String resultMsg = jsonObject.optString("result_msg");
                                if(TextUtils.isEmpty(resultMsg)){
                                    resultMsg = getString(R.string.change_phonenumber_sent);
                                }
                                say(resultMsg);

                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                builder.setTitle(getString(R.string.dialog_tag));
                                builder.setMessage(resultMsg);
                                builder.setPositiveButton(getString(R.string.confirm_btn), null);
                                builder.setCancelable(false);
                                if(!getActivity().isFinishing()){
                                    builder.show();
                                }
                            }
                            break;
                        }
                        case 2: //error
                        {
                            if(!TextUtils.isEmpty(resultValue)){
                                resultValue = CommonUtil.getResultMsgResFromResultString(resultValue, getContext());
                                say(resultValue);
                                Toast.makeText(getContext(), resultValue, Toast.LENGTH_SHORT).show();
                            }else{
                                say(getString(R.string.no_data));
                                Toast.makeText(getContext(), getString(R.string.no_data), Toast.LENGTH_SHORT).show();
                            }
                            break;
                        }
                    }
                }catch(Exception e){
                    // Unlike the login path, a failure to parse here shows the dialog without
                    // passing anything to say.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(getString(R.string.failed))
                            .setMessage(getString(R.string.network_error))
                            .setPositiveButton(getString(R.string.ok), null);
                    if(!getActivity().isFinishing()){
                        builder.show();
                    }
                }finally{
                    // Closes the loading dialog for every reply, whether it parsed or threw.
                    dismissLoadingDialog();
                }
            }
        }, new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissLoadingDialog();

                say(getString(R.string.network_error));

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(getString(R.string.failed))
                        .setMessage(getString(R.string.network_error))
                        .setPositiveButton(getString(R.string.ok), null);
                if(!getActivity().isFinishing()){
                    builder.show();
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams(){
                Map<String, String> params = new HashMap<>();
                String androidID = Setting.getInstance(getContext()).getAndroidID();
                String userID = mIDEt.getText().toString().trim();
                // Unlike in requestAuthUser, the password is encrypted as typed, without trimming,
                // while the ID is trimmed.
                String userPW = mPWEt.getText().toString();
                Key cipherKey = AESHelper.makeHashKey(CommonUtil.getAESHash());

                ByteArrayOutputStream bos = new ByteArrayOutputStream();

                // Same key, second argument and hex encoding as the login request.
                boolean encryptSuccess = AESHelper.encrypt(cipherKey, new String(IntroInformation.getInstance().getIntroImageName(), Charset.forName("UTF-8")), userID.getBytes(Charset.forName("UTF-8")), bos);

                String encryptID = null;
                if(encryptSuccess){
                    byte[] encrypted = bos.toByteArray();
                    encryptID = BaseEncoding.base16().encode(encrypted);
                }

                String encryptPW = null;
                bos = new ByteArrayOutputStream();
                encryptSuccess = AESHelper.encrypt(cipherKey, new String(IntroInformation.getInstance().getIntroImageName(), Charset.forName("UTF-8")), userPW.getBytes(Charset.forName("UTF-8")), bos);
                if(encryptSuccess){
                    byte[] encrypted = bos.toByteArray();
                    encryptPW = BaseEncoding.base16().encode(encrypted);
                }

                try{
                    bos.close();
                }catch(Exception e){

                }

                int appVersion = CommonUtil.getCurrentVersionCode(getContext());
                String osRelease = Build.VERSION.RELEASE;
                String phoneModel = Build.MODEL;
                // Same release;model;versionCode format as the login request, built with
                // Locale.ROOT for the same reason.
                String mos = String.format(Locale.ROOT, "%s;%s;%d",osRelease, phoneModel, appVersion);

                params.put("id", encryptID);
                params.put("pwd", encryptPW);
                params.put("maddr", androidID);
                params.put("mos",mos);
                params.put("locale", CommonUtil.getDeviceLanguage(getContext()));
                return params;
            }
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return super.getHeaders();
            }
        };

        // Shares the inherited retry policy and queue with the login request.
        stringRequest.setRetryPolicy(mPolicy);
        mRequestQueue.add(stringRequest);
    }

    /**
     * Handles both a null field and an already closed dialog, so onDestroy and both listeners can
     * call it in any order.
     */
    private void dismissLoadingDialog(){
        if(mLoadingDialog != null && mLoadingDialog.isShowing()){
            mLoadingDialog.dismiss();
        }
    }
}
