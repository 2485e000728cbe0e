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
import android.widget.LinearLayout;
import android.widget.TextView;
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
import com.elvinex.attendance.ucheckplusstud_eulji.VO_QnaBoard.QnaArticleRowItem;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_QnaBoard.QnaReplyDataItem;
import com.elvinex.attendance.ucheckplusstud_eulji.View.ReplyCustomView.ReplyRowCustomView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Q&amp;A 게시글 보기 Fragment. qnaContents 로 글과 댓글을 받아 댓글마다 ReplyRowCustomView 를 붙이고,
 * 댓글 쓰기(qnaWriteReply), 수정(qnaModifyReply), 삭제(qnaRemoveReply)가 끝나면 글을 다시 받는다.
 */
public class QnaBoardViewFragment extends BaseFragment {
    private static final String BBS_TYPE = "qna";

    /** 목록에서 고른 글 */
    private QnaArticleRowItem mRowItem;
    /** 로딩 다이얼로그 */
    private ProgressDialog mLoadingDialog;
    private TextView mTitleTv;
    private TextView mUserNmTv;
    private TextView mDateTv;
    private TextView mContentsTv;
    private TextView mReplyCountTv;
    /** 댓글 ReplyRowCustomView 들이 들어가는 곳 */
    private LinearLayout mReplyContainerLL;
    /** 새 댓글 입력 */
    private EditText mReplyEt;
    /** 요청 중복 방지 */
    private boolean mProcessLock;

    public QnaBoardViewFragment() {}

    public QnaBoardViewFragment(QnaArticleRowItem rowItem) {
        this.mRowItem = rowItem;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.qnaboard_view_fragment, null);
        bindEvent(v);
        refreshData();
        return v;
    }

    private void bindEvent(View v) {
        mTitleTv = v.findViewById(R.id.qna_view_title_tv);
        mUserNmTv = v.findViewById(R.id.qna_view_user_nm_tv);
        mDateTv = v.findViewById(R.id.qna_view_date_tv);
        mContentsTv = v.findViewById(R.id.qna_view_contents_tv);
        mReplyCountTv = v.findViewById(R.id.qna_view_reply_count_tv);
        mReplyContainerLL = v.findViewById(R.id.qna_view_reply_container_ll);
        mReplyEt = v.findViewById(R.id.qna_view_reply_et);

        // 목록의 값으로 먼저 보여 준다.
        if (mRowItem != null) {
            showHeader(mRowItem.bbs_title, mRowItem.write_user_nm, mRowItem.write_date);
        }

        // 글에 다는 댓글: 부모 댓글 번호는 빈 값으로 보낸다.
        v.findViewById(R.id.qna_view_reply_send_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String REPLY_CONTENTS = mReplyEt.getText().toString();
                if (TextUtils.isEmpty(REPLY_CONTENTS.trim())) {
                    Toast.makeText(getContext(), getString(R.string.qna_article_write_input_text), Toast.LENGTH_SHORT).show();
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(getString(R.string.dialog_tag));
                builder.setMessage(getString(R.string.qna_article_reply_confirm_new_reply));
                builder.setPositiveButton(getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mReplyEt.setText("");
                        requestReply("qnaWriteReply", replyParams(BBS_TYPE, String.valueOf(mRowItem.bbs_no), "parent_reply_no", "", REPLY_CONTENTS),
                                getString(R.string.qna_article_reply_write_success));
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel_btn), null);
                builder.show();
            }
        });
    }

    // 제목, 작성자, 작성일시(yyyyMMddHHmmss 를 yyyy-MM-dd HH:mm:ss 로)
    private void showHeader(String title, String userNm, String writeDate) {
        mTitleTv.setText(title);
        mUserNmTv.setText(userNm);
        String date = "";
        if (!TextUtils.isEmpty(writeDate) && TextUtils.isDigitsOnly(writeDate)) {
            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
                java.util.Date parsed = format.parse(writeDate);
                format.applyPattern("yyyy-MM-dd HH:mm:ss");
                date = format.format(parsed);
            } catch (Exception e) {
                ULog.e("failed to parse write date");
            }
        }
        mDateTv.setText(date);
    }

    /**
     * 글과 댓글을 서버에서 다시 받는다. 요청 중에는 무시한다.
     */
    public void refreshData() {
        if (!mProcessLock && mRowItem != null) {
            mProcessLock = true;
            requestContents();
        }
    }

    private void requestContents() {
        mLoadingDialog = ProgressDialog.show(getContext(), getString(R.string.system_in_progress), getString(R.string.system_in_request) + "\n" + getString(R.string.waiting));

        final String POST_URL = UniversityInformation.getInstance(getContext()).getUniversityUrl() + "/sacApp2/qnaContents.do";
        StringRequest request = new StringRequest(Request.Method.POST, POST_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    ULog.i("requestQnaContents : " + response);
                    JSONObject jsonResult = new JSONObject(response);
                    int RESULT = jsonResult.optInt("result");
                    if (RESULT == 1) {
                        JSONObject article = jsonResult.optJSONObject("value");
                        if (article != null) {
                            showHeader(article.optString("bbs_title"), article.optString("write_user_nm"), article.optString("write_date"));
                            mContentsTv.setText(article.optString("bbs_contents"));
                            setReplies(article.optJSONArray("reply"));
                        }
                    } else {
                        handleErrorResult(RESULT, jsonResult.optString("value"));
                    }
                } catch (Exception e) {
                    ULog.e("[오류] 글 보기 예외 발생 : " + e.getMessage());
                    say(getString(R.string.network_error));
                } finally {
                    dismissLoadingDialog();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                say(getString(R.string.network_error));
                Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                dismissLoadingDialog();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", UserInformation.getInstance(getContext()).getToken());
                params.put("bbsType", BBS_TYPE);
                params.put("bbs_no", String.valueOf(mRowItem.bbs_no));
                params.put("locale", CommonUtil.getDeviceLanguage(getContext()));
                return params;
            }
        };
        request.setRetryPolicy(mPolicy);
        mRequestQueue.add(request);
    }

    // 댓글은 서버가 준 순서(부모 다음에 그 답글)대로 붙인다.
    private void setReplies(JSONArray replyArr) {
        mReplyContainerLL.removeAllViews();
        int count = 0;
        for (int i = 0; replyArr != null && i < replyArr.length(); i++) {
            JSONObject obj = replyArr.optJSONObject(i);
            QnaReplyDataItem item = new QnaReplyDataItem();
            item.replyNo = obj.optInt("reply_no");
            item.bbsNo = obj.optInt("bbs_no");
            item.user_no = obj.optString("user_no");
            item.parent_reply_no = obj.optInt("parent_reply_no");
            item.reply_contents = obj.optString("reply_contents");
            item.reply_write_date = obj.optString("reply_write_date");
            item.delete_yn = obj.optString("delete_yn");
            item.reply_write_user_nm = obj.optString("reply_write_user_nm");
            item.depth = obj.optInt("depth");
            if ("N".equalsIgnoreCase(item.delete_yn)) {
                count++;
            }

            ReplyRowCustomView replyView = new ReplyRowCustomView(getContext(), item);
            replyView.setOnReplyEventListener(mOnReplyEventListener);
            mReplyContainerLL.addView(replyView);
        }
        mReplyCountTv.setText(String.format(getString(R.string.qna_article_reply_count), String.valueOf(count)));
    }

    private final ReplyRowCustomView.OnReplyEventListener mOnReplyEventListener = new ReplyRowCustomView.OnReplyEventListener() {
        @Override
        public void onReplyDelete(String bbsType, String bbsNo, String replyNo) {
            requestReply("qnaRemoveReply", replyParams(bbsType, bbsNo, "reply_no", replyNo, null), getString(R.string.qna_article_reply_delete_success));
        }

        @Override
        public void onReplyModify(String bbsType, String bbsNo, String replyNo, String replyContents) {
            requestReply("qnaModifyReply", replyParams(bbsType, bbsNo, "reply_no", replyNo, replyContents), getString(R.string.qna_article_reply_modify_success));
        }

        @Override
        public void onReplyReReply(String bbsType, String bbsNo, String parentReplyNo, String newReplyContents) {
            requestReply("qnaWriteReply", replyParams(bbsType, bbsNo, "parent_reply_no", parentReplyNo, newReplyContents), getString(R.string.qna_article_reply_write_success));
        }
    };

    // 댓글 요청 값: 게시판 종류, 글 번호, 댓글 번호(또는 부모 댓글 번호), 내용이 있으면 내용
    private Map<String, String> replyParams(String bbsType, String bbsNo, String replyKey, String replyNo, String contents) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("bbsType", bbsType);
        params.put("bbs_no", bbsNo);
        params.put(replyKey, replyNo);
        if (contents != null) {
            params.put("reply_contents", contents);
        }
        return params;
    }

    /**
     * 댓글 쓰기, 수정, 삭제 요청. 성공하면 알리고 글을 다시 받는다.
     */
    private void requestReply(final String endpoint, final Map<String, String> replyParams, final String successMsg) {
        mLoadingDialog = ProgressDialog.show(getContext(), getString(R.string.system_in_progress), getString(R.string.system_in_request) + "\n" + getString(R.string.waiting));

        final String POST_URL = UniversityInformation.getInstance(getContext()).getUniversityUrl() + "/sacApp2/" + endpoint + ".do";
        StringRequest request = new StringRequest(Request.Method.POST, POST_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                boolean done = false;
                try {
                    ULog.i(endpoint + " : " + response);
                    JSONObject jsonResult = new JSONObject(response);
                    int RESULT = jsonResult.optInt("result");
                    if (RESULT == 1) {
                        say(successMsg);
                        Toast.makeText(getContext(), successMsg, Toast.LENGTH_SHORT).show();
                        done = true;
                    } else {
                        handleErrorResult(RESULT, jsonResult.optString("value"));
                    }
                } catch (Exception e) {
                    ULog.e("[오류] 댓글 예외 발생 : " + e.getMessage());
                    say(getString(R.string.network_error));
                } finally {
                    dismissLoadingDialog();
                }
                if (done) {
                    refreshData();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                say(getString(R.string.network_error));
                Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                dismissLoadingDialog();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>(replyParams);
                params.put("token", UserInformation.getInstance(getContext()).getToken());
                params.put("locale", CommonUtil.getDeviceLanguage(getContext()));
                return params;
            }
        };
        request.setRetryPolicy(mPolicy);
        mRequestQueue.add(request);
    }

    // 토큰이 무효이면 인증으로 돌아가고, 다른 코드는 읽을 수 있는 문구로 알린다.
    private void handleErrorResult(int result, String resultMsg) {
        if ("error.api.tokeninvalid".equalsIgnoreCase(resultMsg) || "error.api.incorrect_phone".equalsIgnoreCase(resultMsg)) {
            tokenInvalidProc();
            return;
        }
        String msg = CommonUtil.getResultMsgResFromResultString(resultMsg, getContext());
        say(msg);
        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
        ULog.e("[오류] QNA 글 보기 통신 실패 , result : " + result + " msg : " + resultMsg);
    }

    private void dismissLoadingDialog() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
        mProcessLock = false;
    }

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
