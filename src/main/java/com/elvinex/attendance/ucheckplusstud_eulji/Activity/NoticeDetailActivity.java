/*
 * Loads one notice and its attachments into views inside the base content area. onCreate inflates
 * the notice layout into the base container and wires the attachment list; if the row extra is
 * present, it shows that row's header and calls requestNoticeDetail. The detail response rewrites
 * the header, fills the body and refills mAttachFileArr for the adapter. Picking a file asks for
 * confirmation before requestFileDownload saves and opens it. Both requests use one
 * progress-dialog field, which dismissLoadingDialog closes on each outcome, and a rejected token
 * goes to tokenInvalidProc.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.Activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elvinex.attendance.ucheckplusstud_eulji.Adapter.AttachFileListAdapter;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.Setting;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud_eulji.R;
import com.elvinex.attendance.ucheckplusstud_eulji.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud_eulji.Util.InputStreamVolleyRequest;
import com.elvinex.attendance.ucheckplusstud_eulji.Util.ULog;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_Attachment.AttachFileItem;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_NoticeList.NoticeRowItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 공지사항 상세: 목록의 "NOTICE_ROW_ITEM" 으로 머리글을 보이고, notifyDetail 로 본문과 첨부파일을 받는다.
 * 서버는 상세를 연 공지를 읽음으로 표시한다. 첨부파일은 fileDownload 로 내려받아 다운로드 폴더에 저장한다.
 */
public class NoticeDetailActivity extends BaseFragmentActivity {

    /**
     * Set from the extra; getParams reads its notify_no, so the detail request is sent only when
     * it is non-null.
     */
    private NoticeRowItem mRowItem;
    private TextView mTypeTv;
    private TextView mTitleTv;
    private TextView mDateTv;
    private TextView mContentsTv;
    private LinearLayout mAttachBlockLL;
    private AttachFileListAdapter mAttachFileListAdapter;
    /**
     * Owned here and shared with the adapter; it is cleared and refilled in place so the adapter's
     * reference stays valid.
     */
    private final ArrayList<AttachFileItem> mAttachFileArr = new ArrayList<>();
    /**
     * Holds the dialog of the most recent request; both requests assign it.
     */
    private ProgressDialog mLoadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStudentInfoBarVisibility(View.GONE);
        setBottomBarVisibility(View.GONE);
        getSupportActionBar().setTitle(getString(R.string.notice_detail_title));

        // Inflated as a child of the base container instead of calling setContentView, so the base
        // layout, drawer and bars stay in place.
        getLayoutInflater().inflate(R.layout.notice_detail_activity, findViewById(R.id.base_content_container));
        mTypeTv = findViewById(R.id.notice_detail_type_tv);
        mTitleTv = findViewById(R.id.notice_detail_title_tv);
        mDateTv = findViewById(R.id.notice_detail_date_tv);
        mContentsTv = findViewById(R.id.notice_detail_contents_tv);
        mAttachBlockLL = findViewById(R.id.notice_detail_attach_ll);

        RecyclerView attachRv = findViewById(R.id.notice_detail_attach_rv);
        mAttachFileListAdapter = new AttachFileListAdapter(mAttachFileArr, getContext());
        attachRv.setLayoutManager(new LinearLayoutManager(getContext()));
        attachRv.setAdapter(mAttachFileListAdapter);
        mAttachFileListAdapter.setOnAttachFileListEventListener(new AttachFileListAdapter.OnAttachFileListEventListener() {
            @Override
            public void onListItemSelected(int position, final AttachFileItem item) {
                // Each tap asks first; only OK starts the download, and Cancel just closes the
                // dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(getString(R.string.dialog_tag));
                builder.setMessage(String.format(getString(R.string.attached_file_confirm_msg), item.fileName));
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestFileDownload(item);
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel_btn), null);
                builder.show();
            }
        });

        // Without the extra, nothing is requested and the screen stays empty.
        mRowItem = getIntent().getParcelableExtra("NOTICE_ROW_ITEM");
        if (mRowItem != null) {
            // The list row's header shows at once, before the detail arrives and overwrites it.
            showHeader(mRowItem.notify_type, mRowItem.notify_title, mRowItem.notify_date);
            requestNoticeDetail();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        say(String.format(getString(R.string.tts_move_to_screen), getString(R.string.notice_detail_title)));
    }

    // 공지 유형("null" 문자열은 빈 값), 제목, 날짜
    private void showHeader(String type, String title, String date) {
        mTypeTv.setText(TextUtils.isEmpty(type) || type.equalsIgnoreCase("null") ? "" : type);
        mTitleTv.setText(title);
        mDateTv.setText(date);
    }

    // 공지사항 상세 서버쪽 호출
    private void requestNoticeDetail() {
        // Shown before the request is queued and closed in the finally block or in the error
        // listener.
        mLoadingDialog = ProgressDialog.show(getContext(), getString(R.string.system_in_progress), getString(R.string.system_in_request) + "\n" + getString(R.string.waiting));

        String requestUrl = UniversityInformation.getInstance(getContext()).getUniversityUrl() + "/sacApp2/notifyDetail.do";
        StringRequest request = new StringRequest(Request.Method.POST, requestUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            ULog.i("responseNoticeDetail : " + response);
                            JSONObject json = new JSONObject(response);
                            int result = json.optInt("result");
                            // With result 1, value holds the detail object; any other result puts
                            // an error key string in value.
                            if (result == 1) {
                                JSONObject detail = json.optJSONObject("value");
                                if (detail != null) {
                                    showHeader(detail.optString("notify_type"), detail.optString("notify_title"), detail.optString("notify_date"));
                                    mContentsTv.setText(detail.optString("notify_contents"));

                                    mAttachFileArr.clear();
                                    JSONArray fileArr = detail.optJSONArray("attach_file");
                                    // A missing attach_file array gives zero rows; a null element
                                    // throws and is caught below, which stops the rest of the
                                    // update.
                                    for (int i = 0; fileArr != null && i < fileArr.length(); i++) {
                                        AttachFileItem item = new AttachFileItem();
                                        item.type = AttachFileListAdapter.ATTACH_FILE_TYPE_LIST_ROW;
                                        item.fileId = fileArr.optJSONObject(i).optString("file_id");
                                        item.fileNo = fileArr.optJSONObject(i).optString("file_no");
                                        item.fileName = fileArr.optJSONObject(i).optString("file_name");
                                        mAttachFileArr.add(item);
                                    }
                                    mAttachFileListAdapter.notifyDataSetChanged();
                                    // The attachment block is visible only when at least one file
                                    // was parsed.
                                    mAttachBlockLL.setVisibility(mAttachFileArr.isEmpty() ? View.GONE : View.VISIBLE);
                                }
                            } else {
                                String msgStr = json.optString("value");
                                // Both an invalid token and an incorrect-phone error send the user
                                // back to registration.
                                if ("error.api.tokeninvalid".equalsIgnoreCase(msgStr) || "error.api.incorrect_phone".equalsIgnoreCase(msgStr)) {
                                    tokenInvalidProc();
                                } else {
                                    // Other error keys are mapped to a message that is both spoken
                                    // and shown as a toast.
                                    String alertMsg = CommonUtil.getResultMsgResFromResultString(msgStr, getContext());
                                    say(alertMsg);
                                    Toast.makeText(getContext(), alertMsg, Toast.LENGTH_SHORT).show();
                                    ULog.e("[오류] 공지 상세 통신 실패 , result : " + result + " msg : " + msgStr);
                                }
                            }
                        } catch (Exception e) {
                            // A malformed body is only logged; the finally block still closes the
                            // dialog.
                            ULog.e("[오류] 공지사항 상세 예외 발생 : " + e.getMessage());
                        } finally {
                            dismissLoadingDialog();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        say(getString(R.string.network_error));
                        Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                        dismissLoadingDialog();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", UserInformation.getInstance(getContext()).getToken());
                // notify_no is sent in its string form.
                params.put("notify_no", String.valueOf(mRowItem.notify_no));
                params.put("locale", CommonUtil.getDeviceLanguage(getContext()));
                return params;
            }
        };
        request.setRetryPolicy(mPolicy);
        mRequestQueue.add(request);
    }

    // 첨부파일을 내려받아 다운로드 폴더에 저장하고 연다.
    private void requestFileDownload(final AttachFileItem item) {
        mLoadingDialog = ProgressDialog.show(getContext(), getString(R.string.system_in_progress), getString(R.string.load_file_now) + "\n" + getString(R.string.waiting));

        // file_id and file_no are appended to the URL as query parameters of the POST.
        String requestUrl = UniversityInformation.getInstance(getContext()).getUniversityUrl() + "/sacApp2/fileDownload.do"
                + "?file_id=" + item.fileId + "&file_no=" + item.fileNo;
        InputStreamVolleyRequest request = new InputStreamVolleyRequest(Request.Method.POST, requestUrl,
                new Response.Listener<byte[]>() {
                    @Override
                    public void onResponse(byte[] response) {
                        try {
                            // The bytes go to the public Downloads folder, and mkdirs creates it
                            // when it is missing.
                            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                            dir.mkdirs();
                            // 서버 파일 이름의 마지막 경로 조각만 쓴다.
                            File file = new File(dir, new File(item.fileName).getName());
                            // An existing file with the same name is overwritten.
                            FileOutputStream outputStream = new FileOutputStream(file);
                            try {
                                outputStream.write(response);
                            } finally {
                                // close runs even if write throws; the exception then reaches the
                                // outer catch, which shows the file-not-found toast.
                                outputStream.close();
                            }
                            Toast.makeText(getContext(), getString(R.string.attached_file_download_finished), Toast.LENGTH_LONG).show();
                            try {
                                // A failure to open the saved file is only logged, so the
                                // download-finished toast still stands.
                                CommonUtil.openFile(file, getContext());
                            } catch (Exception e) {
                                ULog.e("open failed : " + e.getMessage());
                            }
                        } catch (Exception e) {
                            ULog.e("file download error : " + e.getMessage());
                            Toast.makeText(getContext(), getString(R.string.file_not_exist_error), Toast.LENGTH_SHORT).show();
                        } finally {
                            dismissLoadingDialog();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ULog.e("file download error onErrorResponse : " + error.getMessage());
                        Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                        dismissLoadingDialog();
                    }
                }, null);
        request.setRetryPolicy(mPolicy);
        mRequestQueue.add(request);
    }

    private void dismissLoadingDialog() {
        // Checking isShowing lets the finally block, the error listener and tokenInvalidProc all
        // call this without a second dismiss.
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }

    // 토큰이 더 이상 받아들여지지 않으면 저장된 정보를 지우고 학생 인증으로 돌아간다.
    private void tokenInvalidProc() {
        say(getString(R.string.error_api_tokeninvalid));
        dismissLoadingDialog();
        UserInformation.getInstance(getContext()).clearData();
        // Besides the user data, the last update date in Setting is reset to null.
        Setting.getInstance(getContext()).setLastUpdateDate(null);
        Intent intent = new Intent(getContext(), RegistStudActivity.class);
        // NEW_TASK with CLEAR_TASK leaves registration as the only screen in the task, so Back
        // cannot reach this notice.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
