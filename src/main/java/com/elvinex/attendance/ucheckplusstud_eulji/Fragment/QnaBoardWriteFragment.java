/*
 * Lets a student write a Q&A post: the title and body are trimmed and checked, a confirm dialog
 * guards the send, and requestWriteArticle then POSTs them to the university server's qnaWrite.do
 * through the inherited Volley queue. mProcessLock is set just before the request and cleared only
 * in dismissLoadingDialog, so a second confirm while a request is in flight is ignored. On result
 * 1 the host activity finishes. Token and phone errors go through tokenInvalidProc, which wipes
 * the user and reopens registration. Other codes become messages through
 * CommonUtil.getResultMsgResFromResultString. openCloseConfirmDialog is the back-press path that
 * throws the draft away.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.Fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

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

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Q&amp;A 게시글 작성 Fragment. 제목과 내용을 qnaWrite 로 보내고, 등록되면 화면을 닫아 목록으로 돌아간다.
 * Back 은 QnaBoardWriteActivity 가 openCloseConfirmDialog 로 넘긴다.
 */
public class QnaBoardWriteFragment extends BaseFragment {
    /** 로딩 다이얼로그 */
    private ProgressDialog mLoadingDialog;
    /** 제목 */
    private EditText mTitleEt;
    /** 내용 */
    private EditText mContentsEt;
    /** 등록 요청 중복 방지 */
    private boolean mProcessLock;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.qnaboard_write_fragment, null);
        // The EditText fields must be bound before the view is returned, because the send handler
        // reads them only at click time.
        bindEvent(v);
        return v;
    }

    private void bindEvent(View v) {
        mTitleEt = v.findViewById(R.id.qna_write_title_et);
        mContentsEt = v.findViewById(R.id.qna_write_contents_et);

        v.findViewById(R.id.qna_write_send_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimming makes whitespace-only input count as empty, and the trimmed text is
                // what gets sent.
                final String title = mTitleEt.getText().toString().trim();
                final String contents = mContentsEt.getText().toString().trim();

                // 제목, 내용이 비어 있으면 알리고 끝낸다.
                if (TextUtils.isEmpty(title)) {
                    say(getString(R.string.qna_article_write_input_title));
                    Toast.makeText(getContext(), getString(R.string.qna_article_write_input_title), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(contents)) {
                    say(getString(R.string.qna_article_write_input_text));
                    Toast.makeText(getContext(), getString(R.string.qna_article_write_input_text), Toast.LENGTH_SHORT).show();
                    return;
                }

                // title and contents are captured here as finals, so edits made while the dialog
                // is open are not sent.
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(getString(R.string.dialog_tag));
                builder.setMessage(getString(R.string.qna_article_write_confirm));
                builder.setPositiveButton(getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Tapping send twice opens two dialogs, and confirming both would post
                        // twice. The lock lets the first confirm through and ignores later ones
                        // until dismissLoadingDialog releases it.
                        if (!mProcessLock) {
                            mProcessLock = true;
                            requestWriteArticle(title, contents);
                        }
                    }
                });
                // A null listener only closes the dialog, and the lock is left untouched.
                builder.setNegativeButton(getString(R.string.cancel_btn), null);
                builder.show();
            }
        });
    }

    /**
     * Back 확인창: 확인을 누르면 작성 중인 글을 버리고 화면을 닫는다.
     */
    public void openCloseConfirmDialog() {
        // Nothing is saved: confirming finishes the activity and the typed text is lost.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.dialog_tag));
        builder.setMessage(getString(R.string.qna_article_write_close_confirm));
        builder.setPositiveButton(getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getActivity().finish();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel_btn), null);
        builder.show();
    }

    /**
     * 게시글 등록 요청
     */
    private void requestWriteArticle(final String title, final String contents) {
        // Both listener paths dismiss this dialog through dismissLoadingDialog, which also
        // releases the lock.
        mLoadingDialog = ProgressDialog.show(getContext(), getString(R.string.system_in_progress), getString(R.string.system_in_request) + "\n" + getString(R.string.waiting));

        // The base URL comes from the stored university information, so the same endpoint path is
        // used against each university's server.
        final String POST_URL = UniversityInformation.getInstance(getContext()).getUniversityUrl() + "/sacApp2/qnaWrite.do";
        StringRequest request = new StringRequest(Request.Method.POST, POST_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    ULog.i("requestWriteArticle : " + response);
                    JSONObject jsonResult = new JSONObject(response);
                    // optInt gives 0 when "result" is missing or not a number, so such a response
                    // takes the failure branch.
                    int RESULT = jsonResult.optInt("result");
                    if (RESULT == 1) {
                        say(getString(R.string.qna_article_write_success));
                        Toast.makeText(getContext(), getString(R.string.qna_article_write_success), Toast.LENGTH_SHORT).show();
                        // 목록 화면은 다시 보일 때 목록을 새로 받는다.
                        getActivity().finish();
                    } else {
                        // optString gives "" when "value" is missing, and
                        // getResultMsgResFromResultString then shows the network-error text.
                        String RESULT_MSG = jsonResult.optString("value");
                        // Both codes are compared case-insensitively and are treated as a lost
                        // session.
                        if ("error.api.tokeninvalid".equalsIgnoreCase(RESULT_MSG) || "error.api.incorrect_phone".equalsIgnoreCase(RESULT_MSG)) {
                            tokenInvalidProc();
                        } else {
                            String resultMsg = CommonUtil.getResultMsgResFromResultString(RESULT_MSG, getContext());
                            say(resultMsg);
                            Toast.makeText(getContext(), resultMsg, Toast.LENGTH_SHORT).show();
                            ULog.e("[오류] QNA 글쓰기 통신 실패 , result : " + RESULT + " msg : " + RESULT_MSG);
                        }
                    }
                } catch (Exception e) {
                    // Malformed JSON or any exception in the success branch ends here and is
                    // reported as a network error.
                    ULog.e("[오류] 글쓰기 예외 발생 : " + e.getMessage());
                    say(getString(R.string.network_error));
                } finally {
                    // Runs on every path, including after tokenInvalidProc has already dismissed.
                    // A second call is harmless because of the isShowing check.
                    dismissLoadingDialog();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Reached on HTTP or timeout errors once the retry policy is used up. Dismissing
                // also unlocks, so the user can send again.
                say(getString(R.string.network_error));
                Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                dismissLoadingDialog();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it builds the form body, so the token is read at send
                // time, not when the dialog was confirmed.
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", UserInformation.getInstance(getContext()).getToken());
                params.put("bbsType", "qna");
                params.put("bbs_title", title);
                params.put("bbs_contents", contents);
                // Language code of the device locale, for example "ko".
                params.put("locale", CommonUtil.getDeviceLanguage(getContext()));
                return params;
            }
        };
        // mPolicy and mRequestQueue are not declared here; they are inherited fields.
        request.setRetryPolicy(mPolicy);
        mRequestQueue.add(request);
    }

    /**
     * The only place that clears mProcessLock, so every request outcome must pass through here.
     */
    private void dismissLoadingDialog() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
        mProcessLock = false;
    }

    /**
     * Clears the stored user and the last update date, so CommonUtil.getIsUpdatedInToday returns
     * false afterwards. It then opens RegistStudActivity with NEW_TASK and CLEAR_TASK, which drops
     * the existing back stack.
     */
    private void tokenInvalidProc() {
        say(getString(R.string.error_api_tokeninvalid));
        dismissLoadingDialog();
        UserInformation.getInstance(getContext()).clearData();
        Setting.getInstance(getContext()).setLastUpdateDate(null);
        Intent intent = new Intent(getContext(), RegistStudActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        getActivity().finish();
    }
}
