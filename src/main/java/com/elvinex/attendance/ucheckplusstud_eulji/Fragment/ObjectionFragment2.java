/*
 * Loads the state of the student's objection to one lecture week's attendance from the server,
 * then shows either an entry form for filing one or the filed result with its server-side
 * attachments. onCreateView calls bindEvent, which wires the views and then calls
 * requestObjectionDetail; status 1 fills the reason spinner, and status 2 or 3 fills the read-only
 * result fields and the file list. Picked files become rows in mObjectionFileAttachmentLL, each
 * tagged with its path, and setAttachFileUri receives the picker's Intent from the host activity.
 * Sending validates the form, Base64-encodes the files in MakeParamsAsyncTask, posts
 * MAKE_PARAMS_SUCCESS to mObjectionHandler and then calls requestSendObjection. Every request
 * shares mLoadingDialog and reads mLecItem and mLecDetailItem.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.Fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elvinex.attendance.ucheckplusstud_eulji.Activity.BaseFragmentActivity;
import com.elvinex.attendance.ucheckplusstud_eulji.Activity.RegistStudActivity;
import com.elvinex.attendance.ucheckplusstud_eulji.Adapter.AttachFileListAdapter;
import com.elvinex.attendance.ucheckplusstud_eulji.Adapter.ObjectionReasonSpinnerAdapter;
import com.elvinex.attendance.ucheckplusstud_eulji.Etc.SimpleDividerItemDecoration;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.Setting;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud_eulji.R;
import com.elvinex.attendance.ucheckplusstud_eulji.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud_eulji.Util.InputStreamVolleyRequest;
import com.elvinex.attendance.ucheckplusstud_eulji.Util.RealPathUtil;
import com.elvinex.attendance.ucheckplusstud_eulji.Util.ULog;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_Attachment.AttachFileItem;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_AttendViewingDetailItem.AttendLectureViewingDetailItem;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_AttendViewingList.AttendLectureViewingItem;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_ObjectionCode.ObjectionReasonSpinnerItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ObjectionFragment2 extends BaseFragment {
    /**
     * The picker is started on the activity with this request code, so the result goes to the
     * activity's result callback rather than this fragment's. That Intent is what setAttachFileUri
     * expects.
     */
    public static final int FILE_ATTACHMENT_REQ_CODE = 1818;

    /**
     * What codes mObjectionHandler accepts: MAKE_PARAMS_SUCCESS carries the finished JSONObject in
     * msg.obj, and BACK_TO_THE_PARENT finishes the host activity.
     */
    private final int MAKE_PARAMS_SUCCESS = 18;
    private final int BACK_TO_THE_PARENT = 19;

    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes. setAttachFileUri compares it with File.length() when a
     * file is attached, so an image is measured before any resizing.
     */
    private final int RESTRICT_FILE_SIZE_IN_BYTES = 5 * 1024 * 1024; // 파일 첨부 용량
    /**
     * Compared with the current row count before a row is added, so with five rows present the
     * sixth file is refused.
     */
    private final int RESTRICT_FILE_COUNT = 5;

    /**
     * Matched against the lowercased file name with a leading dot, so "Report.PDF" passes on
     * "pdf", while a file named just "pdf" with no dot fails.
     */
    private final String[] ALLOW_FILE_EXTENSION =
            {"png", "jpg", "jpeg", "gif", "zip", "rar", "bmp", "wav", "mp3", "mp4", "pdf", "xlsx", "pptx", "docx", "xls", "ppt", "doc", "txt"};
    /**
     * Files with these suffixes are decoded and re-encoded as bitmaps in MakeParamsAsyncTask, and
     * all other allowed files are sent byte for byte.
     */
    private final String[] IMAGE_FILE_EXTENSION = {"png", "jpg", "jpeg", "gif", "bmp"};

    /**
     * Read-only result section, filled only when the detail response reports status 2 or 3.
     */
    private EditText mResultStatusEt, mResultReasonEt;
    private EditText mResultReasonContentsEt, mResultResultContentsEt;
    /**
     * Entry form: the target field is prefilled from mLecItem and must not be empty, and the
     * contents field becomes objection_detail in the send request.
     */
    private EditText mObjectionTargetEt, mObjectionContentsEt;
    private Spinner mEntryReasonSpinner;
    private Button mObjectionCloseBtn, mObjectionDeleteBtn, mObjectionSendBtn;
    /**
     * Opens the file picker, and its measured height is the per-row unit in
     * notifyFileAttachParentCellHeight.
     */
    private RelativeLayout mObjectionAttachBtnRL;
    private LinearLayout mEntryLL, mResultLL;
    /**
     * mObjectionFileAttachmentLL holds one row per pending file, and the row tags are the only
     * record of those paths; the send button and the delete icons both read the tags.
     */
    private LinearLayout mObjectionFileAttachmentLL, mObjectionFileAttachmentParentLL, mAttachmentFileBlockLL, mObjectionAttachmentBlockLL;
    private RecyclerView mAttachmentLv;
    private TextView mObjectionFileEmptyTv;

    /**
     * Every request stores its progress dialog here, so a new show replaces the reference, and
     * dismissLoadingDialog only reaches the most recent one.
     */
    private ProgressDialog mLoadingDialog;

    /**
     * Files already stored with a filed objection, filled only in the status 2 or 3 branch;
     * separate from the pending uploads in mObjectionFileAttachmentLL.
     */
    private ArrayList<AttachFileItem> mAttachmentFileArr;
    /**
     * Backing list of the reason spinner. The adapter is built over this same instance, so
     * clearing and refilling it and then calling notifyDataSetChanged updates the spinner. Index 0
     * is the placeholder with an empty code.
     */
    private ArrayList<ObjectionReasonSpinnerItem> mSpinnerItemArr = new ArrayList<>();
    private ObjectionReasonSpinnerAdapter mReasonSpinnerAdapter;
    /**
     * Set by the spinner listener, and read by the send request's getParams for objection_cd.
     */
    private ObjectionReasonSpinnerItem mCurrentReasonItem;
    private AttachFileListAdapter mAttachFileListAdapter;

    /**
     * Parsed from the detail response: 1 shows the entry form, 2 and 3 show the result, and only 2
     * allows withdrawal. It stays 0 until a detail response with a value arrives.
     */
    private int mObjectionStatus;
    private AttendLectureViewingItem mLecItem;
    private AttendLectureViewingDetailItem mLecDetailItem;

    /**
     * Sent as is_cascade_yn, "Y" for true and "N" for false.
     */
    private boolean mIsCascade;


    public ObjectionFragment2() {

    }

    /**
     * The lecture items must be supplied this way before the view is created, because bindEvent
     * reads mLecItem and every request's getParams reads both items.
     */
    public ObjectionFragment2(AttendLectureViewingItem lecItem, AttendLectureViewingDetailItem lecDetailItem, boolean isCascade) {
        mLecItem = lecItem;
        mLecDetailItem = lecDetailItem;
        mIsCascade = isCascade;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * The view is inflated with no parent. bindEvent both wires it and issues the detail request,
     * so each view creation sends one detail request.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.objection_fragment2, null);

        bindEvent(view);

        return view;
    }

    /**
     * Binds views, adapters and listeners, fills the target text, and requests the detail last, so
     * every view the response handler writes to is already bound.
     */
    private void bindEvent(View view) {
        mEntryLL = view.findViewById(R.id.objection_entry_ll);
        mResultLL = view.findViewById(R.id.objection_result_ll);
        mAttachmentFileBlockLL = view.findViewById(R.id.objection_file_attachment_inner_ll);
        mResultStatusEt = view.findViewById(R.id.objection_result_status_et);
        mResultReasonEt = view.findViewById(R.id.objection_result_reason_et);
        mResultReasonContentsEt = view.findViewById(R.id.objection_result_reason_contents_et);
        mResultResultContentsEt = view.findViewById(R.id.objection_result_result_contents_et);

        mObjectionFileAttachmentLL = view.findViewById(R.id.objection_file_attachment_ll);
        mObjectionFileAttachmentParentLL = view.findViewById(R.id.objection_attachment_parent_row_ll);
        mObjectionTargetEt = view.findViewById(R.id.objection_target_et);
        mObjectionContentsEt = view.findViewById(R.id.objection_contents_et);
        mEntryReasonSpinner = view.findViewById(R.id.objection_method_spinner);
        mObjectionAttachBtnRL = view.findViewById(R.id.objection_file_attachment_btn_rl);
        mObjectionFileEmptyTv = view.findViewById(R.id.objection_file_field_empty_tv);
        mObjectionSendBtn = view.findViewById(R.id.objection_send_btn);
        mObjectionCloseBtn = view.findViewById(R.id.objection_result_close_btn);
        mObjectionDeleteBtn = view.findViewById(R.id.objection_result_delete_btn);

        // The adapter shares mSpinnerItemArr, which is empty until a status 1 detail response
        // fills it.
        mReasonSpinnerAdapter = new ObjectionReasonSpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item, mSpinnerItemArr);

        mEntryReasonSpinner.setAdapter(mReasonSpinnerAdapter);
        // mCurrentReasonItem follows the spinner selection. The send check reads the selected
        // position directly, while the send request reads mCurrentReasonItem.
        mEntryReasonSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                mCurrentReasonItem = mSpinnerItemArr.get(position);
                // The selected reason text is put into the spoken-selection string and passed to
                // say.
                say(String.format(getString(R.string.tts_spinner_selected), mCurrentReasonItem.objectionReasonString));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        mObjectionAttachBtnRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
                getActivity().startActivityForResult(intent, FILE_ATTACHMENT_REQ_CODE);
            }
        });

        // The empty-list hint is also tappable and starts the same picker with the same request
        // code.
        mObjectionFileEmptyTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
                getActivity().startActivityForResult(intent, FILE_ATTACHMENT_REQ_CODE);
            }
        });

        mObjectionCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing ends the whole host activity, not just this fragment.
                getActivity().finish();
            }
        });

        mObjectionDeleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Withdrawal is only offered at status 2. Any other status, including status 3 and
                // the initial 0, shows the finished-objection message instead.
                if (mObjectionStatus == 2) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(getString(R.string.dialog_tag));
                    builder.setMessage(getString(R.string.delete_objection_confirm_msg));
                    builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The cancel request runs only after the user confirms.
                            requestObjectionCancel();
                        }
                    });

                    builder.setNegativeButton(getString(R.string.cancel_btn), null);
                    // The dialog is shown only while the activity is not finishing, because
                    // showing a dialog on a finishing window can fail.
                    if (!getActivity().isFinishing()) {
                        builder.show();
                    }
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(getString(R.string.dialog_tag));
                    builder.setMessage(getString(R.string.error_api_objection_is_finished));
                    builder.setPositiveButton(getString(R.string.ok), null);
                    if (!getActivity().isFinishing()) {
                        builder.show();
                    }
                }
            }
        });


        mObjectionSendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order (target, then reason, then contents), and the first failure
                // stops the send with its own message.
                if (TextUtils.isEmpty(mObjectionTargetEt.getText().toString())) {
                    String title = getString(R.string.dialog_tag);
                    String msg = getString(R.string.subject_is_empty_warning);
                    showAlertDialog(title, msg, false);
                    return;
                }

                // The position indexes mSpinnerItemArr directly. Position 0 is the placeholder
                // with an empty code, and an empty spinner (no reason list came) has no position,
                // so this catches a form sent without a reason.
                if (mEntryReasonSpinner.getSelectedItemPosition() < 0
                        || TextUtils.isEmpty(mSpinnerItemArr.get(mEntryReasonSpinner.getSelectedItemPosition()).objectionReasonCode)) {
                    say(getActivity().getString(R.string.objection_no_reason));
                    Toast.makeText(getActivity(), getActivity().getString(R.string.objection_no_reason), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (TextUtils.isEmpty(mObjectionContentsEt.getText().toString())) {
                    String title = getString(R.string.dialog_tag);
                    String msg = getString(R.string.contents_is_empty_warning);
                    showAlertDialog(title, msg, false);
                    return;
                }

                // Paths are read from the row tags when Send is tapped, before the confirmation.
                // Rows removed while the dialog is open are still in this list, and empty tags are
                // skipped.
                ArrayList<String> fileUriArr = new ArrayList<>();
                for (int i = 0; i < mObjectionFileAttachmentLL.getChildCount(); i++) {
                    if (!TextUtils.isEmpty(mObjectionFileAttachmentLL.getChildAt(i).getTag().toString())) {
                        fileUriArr.add(mObjectionFileAttachmentLL.getChildAt(i).getTag().toString());
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.dialog_tag));
                builder.setMessage(getString(R.string.objection_confirm_message));
                builder.setPositiveButton(getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reading and encoding the files happens off the main thread. The result
                        // then flows through onPostExecute, mObjectionHandler and
                        // requestSendObjection.
                        new MakeParamsAsyncTask().execute(fileUriArr);
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel_btn), null);

                if (!getActivity().isFinishing()) {
                    builder.show();
                }
            }
        });

        // Built as curriculum name, a space, then the teacher name in parentheses; for example,
        // "Biology" and "T1" give "Biology (T1)".
        mObjectionTargetEt.setText(mLecItem.curriculum_nm + " (" + mLecItem.teacherNm + ")");

        mObjectionAttachmentBlockLL = view.findViewById(R.id.objection_attach_file_ll);
        mAttachmentLv = view.findViewById(R.id.objection_file_attachment_lv);

        // The adapter shares this list, so the detail handler adds items to it and then calls
        // notifyDataSetChanged.
        mAttachmentFileArr = new ArrayList<>();
        mAttachFileListAdapter = new AttachFileListAdapter(mAttachmentFileArr, getContext());
        mAttachmentLv.addItemDecoration(new SimpleDividerItemDecoration(getContext()));
        mAttachmentLv.setLayoutManager(new LinearLayoutManager(getContext()));
        mAttachmentLv.setItemAnimator(new DefaultItemAnimator());
        mAttachmentLv.setAdapter(mAttachFileListAdapter);

        // Tapping a stored file asks for confirmation and then calls requestFileDownload with that
        // item.
        mAttachFileListAdapter.setOnAttachFileListEventListener(new AttachFileListAdapter.OnAttachFileListEventListener() {
            @Override
            public void onListItemSelected(int position, final AttachFileItem item) {
                ULog.i("file_name : " + item.fileName);
                ULog.i("file_no : " + item.fileNo);
                ULog.i("file_id : " + item.fileId);

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(getString(R.string.dialog_tag));
                builder.setMessage(String.format(getString(R.string.attached_file_confirm_msg), item.fileName));
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The item's fileId and fileNo become the download query.
                        requestFileDownload(item);
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel_btn), null);
                builder.show();
            }
        });

        // Issued last so the response can fill every view bound above.
        requestObjectionDetail();
    }


    /**
     * 첨부파일 다운로드
     * @param item AttachFileItem
     */
    private void requestFileDownload(final AttachFileItem item) {
        // Downloads a stored attachment and writes it under the public Download folder. Both the
        // success path and the error path dismiss the dialog shown here.
        mLoadingDialog = ProgressDialog.show(getContext(),
                getString(R.string.system_in_progress),
                getString(R.string.system_in_request) + "\n" + getString(R.string.waiting));

        String serverUrl = UniversityInformation.getInstance(getContext()).getUniversityUrl();
        // The ids go into the query string as they are, not URL-encoded; for example, file_id "F1"
        // and file_no "2" give ".../sacApp2/fileDownload.do?file_id=F1&file_no=2". The request is
        // a POST with a null parameter map.
        StringBuilder urlBuilder = new StringBuilder(serverUrl + "/sacApp2/fileDownload.do");
        urlBuilder.append("?file_id=" + item.fileId);
        urlBuilder.append("&file_no=" + item.fileNo);

        InputStreamVolleyRequest request = new InputStreamVolleyRequest(Request.Method.POST,
                urlBuilder.toString(),
                new Response.Listener<byte[]>() {
                    @Override
                    public void onResponse(byte[] response) {
                        FileOutputStream outputStream = null;
                        try {
                            if (response != null) {
                                // getName keeps only the last path segment, so a server name
                                // "a/b/c.pdf" is saved as "c.pdf" directly in the Download folder,
                                // replacing a file of the same name there.
                                final String downloadFileName = new File(item.fileName).getName();
                                final String filePath =
                                        Environment.getExternalStorageDirectory().toString()
                                                + "/"
                                                + Environment.DIRECTORY_DOWNLOADS
                                                + "/"
                                                + downloadFileName;

                                File file = new File(filePath);
                                // If the stream can't be opened at the external-storage path, it
                                // retries at a fixed "/mnt/sdcard" path. If that also fails, the
                                // outer catch logs it, and the user gets no toast.
                                try {
                                    outputStream = new FileOutputStream(file);
                                } catch (Exception e) {
                                    final String filePath2 =
                                            "/mnt/sdcard/"
                                                    + Environment.DIRECTORY_DOWNLOADS
                                                    + "/"
                                                    + downloadFileName;

                                    file = new File(filePath2);
                                    outputStream = new FileOutputStream(file);
                                }
                                // The whole body is written in one call. The close in finally runs
                                // again afterwards, and a second close on a FileOutputStream has
                                // no effect.
                                outputStream.write(response);
                                outputStream.close();

                                Toast.makeText(getContext(),
                                        getString(R.string.attached_file_download_finished),
                                        Toast.LENGTH_LONG).show();

                                // A failure to open the saved file is only logged, and the
                                // downloaded file is kept.
                                try {
                                    CommonUtil.openFile(file, getContext());
                                } catch (Exception e) {
                                    ULog.e("open failed : " + e.getMessage());
                                }
                            }
                        } catch (Exception e) {
                            ULog.e("file download error : " + e.getMessage());
                        } finally {
                            try {
                                if (outputStream != null) {
                                    outputStream.close();
                                }
                            } catch (Exception e) {

                            }
                            // Runs for every response, including a null body that writes nothing,
                            // so the dialog never outlives the request.
                            dismissLoadingDialog();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The error path only dismisses and logs; the user gets no message here.
                        dismissLoadingDialog();
                        ULog.e("file download error onErrorResponse : " + error.getMessage());
                        error.printStackTrace();
                    }
                }, null);


        // mPolicy and mRequestQueue are inherited fields that every request in this class uses.
        request.setRetryPolicy(mPolicy);
        mRequestQueue.add(request);
    }


    /**
     * With isFinish true, the dialog can't be cancelled and confirming finishes the host activity;
     * with false, it is cancellable and confirming only closes it. The message is passed to say
     * before the dialog is built, and exceptions while building or showing it are logged.
     */
    protected void showAlertDialog(String title, String msg, final boolean isFinish) {
        try {
            say(msg);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(title);
            builder.setMessage(msg);
            builder.setCancelable(!isFinish);
            builder.setPositiveButton(getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (isFinish) {
                        getActivity().finish();
                    }
                }
            });
            if (!getActivity().isFinishing()) {
                builder.show();
            }
        } catch (Exception e) {
            ULog.e("다이얼로그를 표시할 수 없습니다 : " + e.getMessage());
        }
    }


    /**
     * Turns the pending file paths into a JSONArray of objects with fileName, fileExt, fileType,
     * fileSize and fileContent. It returns null, which abandons the whole send, when any file is
     * missing, can't be decoded as an image or can't be read.
     */
    class MakeParamsAsyncTask extends AsyncTask<ArrayList<String>, String, JSONArray> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shown on the main thread before the background work starts, and dismissed first
            // thing in onPostExecute.
            mLoadingDialog = ProgressDialog.show(getContext(),
                    getString(R.string.system_in_progress),
                    getString(R.string.load_file_now) + "\n" + getString(R.string.waiting));
        }

        @Override
        protected JSONArray doInBackground(ArrayList<String>... params) {
            // Only the first varargs element is used; the send button always passes exactly one
            // list.
            ArrayList<String> fileUriArr = params[0];
            JSONArray attachFileArr = new JSONArray();

            // Files are processed in row order, so the JSON array keeps the order in which they
            // were attached.
            for (int i = 0; i < fileUriArr.size(); i++) {
                final File newFile = new File(fileUriArr.get(i));
                if (newFile.exists()) {
                    boolean isImageFile = false;

                    for (int j = 0; j < IMAGE_FILE_EXTENSION.length; j++) {
                        // Same lowercased dot-suffix test as the allow-list check, run against the
                        // image subset only.
                        if (newFile.getName().toLowerCase().endsWith("." + IMAGE_FILE_EXTENSION[j])) {
                            isImageFile = true;
                            break;
                        }
                    }

                    JSONObject attachFileObj = new JSONObject();
                    String fileContentString = "";
                    byte[] fileContentBytes = null;

                    String fileName = newFile.getName();
                    // The extension is the text after the last dot, with its case kept; for
                    // example, "scan.final.JPG" gives "JPG", and a name with no dot gives the
                    // whole name.
                    String fileExt = fileName.split("\\.")[fileName.split("\\.").length - 1]; // 확장자명

                    Uri selectedUri = Uri.fromFile(newFile);
                    // The MIME type comes from CommonUtil for a file URI of the path. The content
                    // string starts with a data-URI style prefix built from it, and the Base64
                    // text is appended after that prefix.
                    String fileMimeType = CommonUtil.getMimeType(getContext(), selectedUri);
                    fileContentString = String.format("data:%s\\;base64,", fileMimeType);

                    // For images this becomes the length of the re-encoded bytes; for other files
                    // it is the on-disk length. So an image's reported size can differ from its
                    // file size.
                    long fileSize = 0;

                    if (isImageFile) {    // 이미지 파일일경우 리사이즈 해서 바이트배열로 추출
                        ULog.e("이미지 파일 발견, 필요하다면 리사이즈한다.");
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // A sample size of 1 decodes the image at full resolution before resizing,
                        // so the whole bitmap is held in memory at once.
                        options.inSampleSize = 1;
                        Bitmap srcBitmap = BitmapFactory.decodeFile(newFile.getAbsolutePath(), options);
                        // An image that cannot be decoded can't be sent; nothing is sent then.
                        if (srcBitmap == null) {
                            return null;
                        }
                        // Passes 1024 and whether width exceeds height to getResizedBitmap; for
                        // example, 4000x3000 gives landscape true, and 3000x4000 gives false.
                        boolean isLandscape = (srcBitmap.getWidth() > srcBitmap.getHeight());
                        Bitmap desBitmap = CommonUtil.getResizedBitmap(srcBitmap, 1024, isLandscape);
                        // The re-encoded bitmap bytes are sent, not the original file bytes.
                        fileContentBytes = CommonUtil.bitmapToByteArray(desBitmap);
                        fileSize = fileContentBytes.length;
                    } else {  // 이미지 파일이 아닐경우 바이트 배열로 반환
                        ULog.e("이미지 파일이 아닙니다. 내용 그대로 보낸다.");

                        // The size is taken from the file before reading, so it reflects the file
                        // at that moment.
                        fileSize = newFile.length();
                        InputStream inputStream = null;
                        ByteArrayOutputStream byteBuffer = null;
                        try {
                            inputStream = new FileInputStream(newFile);
                            // Reads in 8 KB chunks until read returns -1, buffering the whole file
                            // in memory. The attach-time check limits files to 5 MB as they were
                            // measured then.
                            int bufferSize = 1024 * 8;  // 버퍼사이즈는 8KB
                            byte[] buffer = new byte[bufferSize];
                            int len = 0;
                            byteBuffer = new ByteArrayOutputStream();

                            // InputStream에서 읽어온 내용을 buffer에 저장하고 ByteArrayOutputStream 저장
                            while ((len = inputStream.read(buffer)) != -1) {
                                byteBuffer.write(buffer, 0, len);
                            }

                            byteBuffer.flush();
                            fileContentBytes = byteBuffer.toByteArray();    //buffer스트림의 저장된 데이터를 바이트배열로 반환
                            inputStream.close();
                            byteBuffer.close();
                        } catch (Exception e) {
                            // A file that cannot be read can't be sent; nothing is sent then.
                            ULog.e("파일 리딩 실패 : " + e.getMessage());
                            return null;
                        } finally {
                            try {
                                if (inputStream != null) {
                                    inputStream.close();
                                }
                                if (byteBuffer != null) {
                                    byteBuffer.close();
                                }
                            } catch (Exception e2) {
                                ULog.e("파일 리딩 메모리 반환 실패 : " + e2.getMessage());
                            }
                        }
                    }

                    try {
                        // Base64.DEFAULT inserts line breaks into the encoded text. If
                        // fileContentBytes were null, encoding would throw, and that is caught
                        // here.
                        fileContentString += Base64.encodeToString(fileContentBytes, Base64.DEFAULT);
                        attachFileObj.put("fileName", fileName);
                        attachFileObj.put("fileExt", fileExt);
                        attachFileObj.put("fileType", fileMimeType);
                        attachFileObj.put("fileSize", fileSize);
                        attachFileObj.put("fileContent", fileContentString);

                        attachFileArr.put(attachFileObj);
                        ULog.d(fileName + " 처리 완료" + ", 파일크기 : " + fileSize);
                    } catch (Exception e) {
                        ULog.e("파일 첨부 실패 : " + e.getMessage());
                    }
                } else {
                    // A file removed since it was attached can't be sent either; nothing is sent
                    // then.
                    ULog.e("file not exist!! : " + fileUriArr.get(i));
                    return null;
                }

            }


            // With no pending rows, the loop doesn't run and an empty array comes back, so the
            // objection is sent with no attachments.
            return attachFileArr;
        }

        /**
         * Runs on the main thread. The loading dialog is dismissed before the send request shows
         * its own. A null result (an attachment that could not be read) sends nothing and says so.
         */
        @Override
        protected void onPostExecute(JSONArray result) {
            super.onPostExecute(result);
            dismissLoadingDialog();
            if (result == null) {
                say(getString(R.string.file_not_exist_error));
                Toast.makeText(getContext(), getString(R.string.file_not_exist_error), Toast.LENGTH_SHORT).show();
                return;
            }

            // The array is wrapped under "objection_attach" and passed as msg.obj, and the handler
            // then starts the send request.
            JSONObject sendParams = makeAttachFileParams(result);
            mObjectionHandler.sendMessage(Message.obtain(mObjectionHandler, MAKE_PARAMS_SUCCESS, sendParams));
        }
    }


    /**
     * Wraps the attachment array under "objection_attach", replacing null with an empty array. If
     * put throws, an error dialog is shown and an empty object is returned. Because the return
     * sits in finally, some object is always returned.
     */
    private JSONObject makeAttachFileParams(JSONArray jArr) {
        JSONObject params = new JSONObject();
        try {
            if (jArr == null) {
                jArr = new JSONArray();
            }

            params.put("objection_attach", jArr);
        } catch (Exception e) {
            showAlertDialog(getString(R.string.error), e.getMessage(), false);
            params = new JSONObject();
        } finally {
            return params;
        }
    }


    /**
     * Dispatches the two message codes: MAKE_PARAMS_SUCCESS starts the send request with msg.obj,
     * and BACK_TO_THE_PARENT finishes the host activity. Other codes are ignored.
     */
    private Handler mObjectionHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MAKE_PARAMS_SUCCESS:
                    JSONObject sendParams = (JSONObject) msg.obj;
                    requestSendObjection(sendParams);
                    break;

                case BACK_TO_THE_PARENT:
                    // Reached 500 ms after the success dialog is confirmed.
                    getActivity().finish();
                    break;
            }
        }
    };


    /**
     * Withdraws the objection via objectionCancel.do with the token, lecture number, class number,
     * week and user_type "S". Result 1 shows a toast and finishes the activity, and result 0
     * reports the server's value. Any other result shows nothing, and only the dialog is
     * dismissed.
     */
    private void requestObjectionCancel() {
        mLoadingDialog = ProgressDialog.show(getContext(),
                getString(R.string.system_in_progress),
                getString(R.string.system_in_request) + "\n" + getString(R.string.waiting));

        String serverUrl = UniversityInformation.getInstance(getContext()).getUniversityUrl();
        StringRequest request = new StringRequest(
                Request.Method.POST,
                serverUrl + "/sacApp2/objectionCancel.do",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            ULog.i("requestObjectionCancel : " + response);
                            JSONObject jObj = new JSONObject(response);
                            // optInt gives 0 when "result" is missing or not a number, so such a
                            // response takes the error branch.
                            int result = jObj.optInt("result");
                            switch (result) {
                                case 0:
                                    String msg = jObj.optString("value");
                                    if (!TextUtils.isEmpty(msg)) {
                                        // Either of these two value strings means the session is
                                        // no longer valid and sends the user to registration
                                        // through tokenInvalidProc.
                                        if ("error.api.tokeninvalid".equalsIgnoreCase(msg) == true
                                                || "error.api.incorrect_phone".equalsIgnoreCase(msg) == true) {
                                            tokenInvalidProc();
                                        } else {
                                            // Any other value is mapped to display text by
                                            // CommonUtil, passed to say and shown as a toast.
                                            String msgStr = CommonUtil.getResultMsgResFromResultString(msg, getContext());
                                            say(msgStr);
                                            Toast.makeText(getContext(), msgStr, Toast.LENGTH_SHORT).show();
                                            ULog.e("[오류] 이의신청 철회 통신 실패 , result : " + result + " msg : " + msg.toString());
                                        }
                                    } else {
                                        say(getString(R.string.network_error));
                                        Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                                    }
                                    break;

                                case 1:
                                    Toast.makeText(getContext(),
                                            getString(R.string.delete_objection_done_msg),
                                            Toast.LENGTH_SHORT).show();
                                    getActivity().finish();
                                    break;
                            }
                        } catch (Exception e) {
                            ULog.e("[오류] 이의신청 철회 통신 실패 : " + e.getMessage());
                            say(getString(R.string.network_error));
                        } finally {
                            // Also runs after tokenInvalidProc, which has already dismissed the
                            // dialog. dismissLoadingDialog checks isShowing, so the second call
                            // does nothing.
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
            // Volley reads these when it builds the body, so the field values at that moment are
            // sent.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", UserInformation.getInstance(getContext()).getToken());
                params.put("lno", String.valueOf(mLecItem.lecture_no));
                params.put("cno", mLecDetailItem.class_no);
                params.put("lecture_week", String.valueOf(mLecDetailItem.lecture_week));
                params.put("user_type", "S");
                return params;
            }
        };

        request.setRetryPolicy(mPolicy);
        mRequestQueue.add(request);
    }

    /**
     * Fetches the objection for this lecture week from objectionDetail.do and lays out the screen
     * from it. It decides whether the upload row is shown, which section is visible, and what the
     * spinner, result fields and stored-file list contain.
     */
    private void requestObjectionDetail() {
        mLoadingDialog = ProgressDialog.show(getContext(),
                getString(R.string.system_in_progress),
                getString(R.string.system_in_request) + "\n" + getString(R.string.waiting));

        String serverUrl = UniversityInformation.getInstance(getContext()).getUniversityUrl();
        StringRequest request = new StringRequest(
                Request.Method.POST,
                serverUrl + "/sacApp2/objectionDetail.do",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            ULog.i("responseObjectionDetail : " + response.toString());
                            JSONObject jObj = new JSONObject(response);
                            String msg = "";
                            JSONObject valueObj;
                            JSONArray listArr;
                            int result = jObj.optInt("result");
                            switch (result) {
                                case 0:
                                    msg = jObj.optString("value");
                                    if (!TextUtils.isEmpty(msg)) {
                                        if ("error.api.tokeninvalid".equalsIgnoreCase(msg) == true
                                                || "error.api.incorrect_phone".equalsIgnoreCase(msg) == true) {
                                            tokenInvalidProc();
                                        } else {
                                            String msgStr = CommonUtil.getResultMsgResFromResultString(msg, getContext());
                                            say(msgStr);
                                            Toast.makeText(getContext(), msgStr, Toast.LENGTH_SHORT).show();
                                            ULog.e("[오류] 이의신청 상태 획득 통신 실패 , result : " + result + " msg : " + msg.toString());
                                        }
                                    } else {
                                        say(getString(R.string.network_error));
                                        Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                                    }
                                    break;

                                case 1:
                                    String showYn = jObj.optString("attach_show_yn");
                                    // Only "Y", in any case, shows the pending-upload row; a
                                    // missing or different value hides it.
                                    if (!TextUtils.isEmpty(showYn) && showYn.equalsIgnoreCase("Y")) {
                                        mObjectionFileAttachmentParentLL.setVisibility(View.VISIBLE);
                                    } else {
                                        mObjectionFileAttachmentParentLL.setVisibility(View.GONE);
                                    }

                                    valueObj = jObj.optJSONObject("value");
                                    if (valueObj != null) {
                                        // optString gives "" for a missing key, and parseInt then
                                        // throws NumberFormatException. The outer catch logs that
                                        // and says the network-error text, and the layout is left
                                        // unchanged.
                                        mObjectionStatus = Integer.parseInt(valueObj.optString("objection_status"));
                                        listArr = jObj.optJSONArray("objection_cd_list");

                                        // A status other than 1, 2 or 3 leaves both sections as
                                        // the layout defines them.
                                        switch (mObjectionStatus) {
                                            case 2:
                                            case 3:
                                                mEntryLL.setVisibility(View.GONE);
                                                mResultLL.setVisibility(View.VISIBLE);
                                                String objection_cd, objection_detail, objection_reply;
                                                HashMap<String, String> objectionCodeMap = new HashMap<>();
                                                if (listArr != null) {
                                                    for (int i = 0; i < listArr.length(); i++) {
                                                        // Builds a code-to-text map from the reason list; a
                                                        // repeated code keeps the text of its last entry. A
                                                        // missing "code" or "string" key makes getString
                                                        // throw into the outer catch.
                                                        objectionCodeMap.put(listArr.optJSONObject(i).getString("code"), listArr.optJSONObject(i).getString("string"));
                                                    }
                                                }
                                                objection_cd = valueObj.optString("objection_cd");
                                                objection_detail = valueObj.optString("objection_detail");
                                                objection_reply = valueObj.optString("objection_reply");

                                                mResultStatusEt.setText(CommonUtil.getStringFromObjectionCode(getContext(), mObjectionStatus));
                                                if (!TextUtils.isEmpty(objection_cd)) {
                                                    // The reason field is filled only when a code is
                                                    // present, and shows the text mapped to that code.
                                                    mResultReasonEt.setText(objectionCodeMap.get(objection_cd));
                                                }
                                                // For a JSON null, org.json's optString returns the
                                                // text "null", and this shows it as empty. optString
                                                // never returns null here, so the null branches only
                                                // guard.
                                                if (objection_detail != null && objection_detail.equalsIgnoreCase("null")) {
                                                    mResultReasonContentsEt.setText("");
                                                } else if (objection_detail == null) {
                                                    mResultReasonContentsEt.setText("");
                                                } else {
                                                    mResultReasonContentsEt.setText(objection_detail);
                                                }
                                                if (objection_reply != null && objection_reply.equalsIgnoreCase("null")) {
                                                    mResultResultContentsEt.setText("");
                                                } else if (objection_reply == null) {
                                                    mResultResultContentsEt.setText("");
                                                } else {
                                                    mResultResultContentsEt.setText(objection_reply);
                                                }

                                                JSONArray fileArr = jObj.optJSONArray("attach_file");
                                                // Stored files are listed only when the user's
                                                // new-version flag is "Y" and the response carries
                                                // at least one file. Otherwise the list is cleared
                                                // and hidden.
                                                if (UserInformation.getInstance(getContext()).getNewUnivVersionUserYN().equalsIgnoreCase("Y")
                                                        && fileArr != null
                                                        && fileArr.length() > 0) {
                                                    for (int i = 0; i < fileArr.length(); i++) {
                                                        AttachFileItem item = new AttachFileItem();
                                                        item.type = 0;
                                                        item.fileNo = fileArr.optJSONObject(i).optString("file_no");
                                                        item.fileId = fileArr.optJSONObject(i).optString("file_id");
                                                        item.fileName = fileArr.optJSONObject(i).optString("file_name");
                                                        // Items are appended to mAttachmentFileArr, which
                                                        // the RecyclerView adapter displays.
                                                        mAttachmentFileArr.add(item);
                                                    }
                                                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mAttachmentFileBlockLL.getLayoutParams();
                                                    int countPx;
                                                    // The block is 30 dp per file, up to 90 dp: one file
                                                    // gives 30 dp, two give 60 dp, and three or more
                                                    // give 90 dp. applyDimension turns this into pixels
                                                    // for the screen density; for example, 90 dp is 270
                                                    // px at density 3.0.
                                                    if (mAttachmentFileArr.size() >= 3) {
                                                        countPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, getContext().getResources().getDisplayMetrics());
                                                    } else {
                                                        countPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mAttachmentFileArr.size() * 30, getContext().getResources().getDisplayMetrics());
                                                    }
                                                    layoutParams.height = countPx;
                                                    mAttachmentFileBlockLL.setLayoutParams(layoutParams);

                                                    mAttachFileListAdapter.notifyDataSetChanged();
                                                    mObjectionAttachmentBlockLL.setVisibility(View.VISIBLE);
                                                } else {
                                                    mAttachmentFileArr.clear();
                                                    mAttachFileListAdapter.notifyDataSetChanged();
                                                    mObjectionAttachmentBlockLL.setVisibility(View.GONE);
                                                }

                                                break;

                                            // Entry form: the spinner is rebuilt with the
                                            // placeholder first. Its empty code makes the send
                                            // check reject position 0.
                                            case 1:
                                                mEntryLL.setVisibility(View.VISIBLE);
                                                mResultLL.setVisibility(View.GONE);
                                                if (listArr != null) {
                                                    mSpinnerItemArr.clear();
                                                    ObjectionReasonSpinnerItem selectItem = new ObjectionReasonSpinnerItem();
                                                    selectItem.objectionReasonCode = "";
                                                    selectItem.objectionReasonString = getString(R.string.objection_select_reason);
                                                    mSpinnerItemArr.add(selectItem);

                                                    for (int i = 0; i < listArr.length(); i++) {
                                                        ObjectionReasonSpinnerItem spinItem = new ObjectionReasonSpinnerItem();
                                                        spinItem.objectionReasonCode = listArr.optJSONObject(i).getString("code");
                                                        spinItem.objectionReasonString = listArr.optJSONObject(i).getString("string");
                                                        mSpinnerItemArr.add(spinItem);
                                                    }


                                                    mReasonSpinnerAdapter.notifyDataSetChanged();
                                                } else {
                                                    // With no reason list, the spinner keeps its earlier
                                                    // content, empty on first load, and the send check
                                                    // then rejects the form for having no reason.
                                                    ULog.e("이의신청 상태 획득 통신 실패, objection_cd_list 데이터가 없다.");
                                                }
                                                break;
                                        }
                                    } else {
                                        ULog.e("[오류] 이의신청 상태 획득 통신 실패, value 데이터가 없다.");
                                    }
                                    break;

                                // Result 2 is reported as a network error.
                                case 2:
                                    say(getString(R.string.network_error));
                                    Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                                    ULog.e("[오류] 이의신청 상태 획득 통신 실패");
                                    break;
                            }
                        } catch (Exception e) {
                            ULog.e("[오류] 이의신청 상태 획득 예외 발생 : " + e.getMessage());
                            say(getString(R.string.network_error));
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
                params.put("lno", String.valueOf(mLecItem.lecture_no));
                params.put("cno", mLecDetailItem.class_no);
                params.put("lecture_week", String.valueOf(mLecDetailItem.lecture_week));
                // The objection status the list screen passed in is sent as is; the returned
                // status, not this one, drives the layout.
                params.put("objection_status", mLecDetailItem.objection_status);
                params.put("user_type", "S");
                params.put("locale", CommonUtil.getDeviceLanguage(getContext()));
                return params;
            }
        };

        request.setRetryPolicy(mPolicy);
        mRequestQueue.add(request);
    }




    /**
     * Posts the objection to objection.do. On result 1, a non-cancellable success dialog is shown;
     * confirming it hides the keyboard and finishes the activity 500 ms later through the handler.
     * The progress dialog is shown only while the fragment is attached.
     */
    private void requestSendObjection(final JSONObject sendParams) {
        if (isAdded()) {
            mLoadingDialog = ProgressDialog.show(getActivity(),
                    getString(R.string.system_in_progress),
                    getString(R.string.waiting));
        }

        String serverUrl = UniversityInformation.getInstance(getContext()).getUniversityUrl();
        StringRequest request = new StringRequest(
                Request.Method.POST,
                serverUrl + "/sacApp2/objection.do",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            ULog.i("responseObjectionSave : " + response.toString());
                            JSONObject jObj = new JSONObject(response);
                            String msg = "";
                            String msgStr = "";
                            // As in the other handlers, a missing result reads as 0 and takes the
                            // error branch.
                            int result = jObj.optInt("result");
                            switch (result) {
                                case 0:
                                    msg = jObj.optString("value");
                                    if (!TextUtils.isEmpty(msg)) {
                                        if ("error.api.tokeninvalid".equalsIgnoreCase(msg) == true
                                                || "error.api.incorrect_phone".equalsIgnoreCase(msg) == true) {
                                            tokenInvalidProc();
                                        } else {
                                            // Unlike the other handlers, the error text is mapped
                                            // with the activity as the context.
                                            msgStr = CommonUtil.getResultMsgResFromResultString(msg, getActivity());
                                            say(msgStr);
                                            Toast.makeText(getActivity(), msgStr, Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        say(getString(R.string.network_error));
                                        Toast.makeText(getActivity(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                                        ULog.e("[오류] 이의신청 저장 획득 통신 실패 , result : " + result + " msg : " + msg.toString());
                                    }
                                    break;

                                case 1:
                                    say(getString(R.string.objection_saved));

                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setTitle(getString(R.string.dialog_tag));
                                    builder.setMessage(getString(R.string.objection_saved));
                                    builder.setCancelable(false);
                                    builder.setPositiveButton(getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            say(getString(R.string.confirm_btn));
                                            ((BaseFragmentActivity) getActivity()).hideKeyboard();
                                            // Finishing goes through the handler after 500 ms
                                            // instead of happening here.
                                            mObjectionHandler.sendEmptyMessageDelayed(BACK_TO_THE_PARENT, 500L);
                                        }
                                    });

                                    if (!getActivity().isFinishing()) {
                                        builder.show();
                                    }
                                    break;

                                case 2:
                                    say(getString(R.string.network_error));
                                    Toast.makeText(getActivity(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                                    ULog.e("[오류] 이의신청 저장 통신 실패");
                                    break;
                            }
                        } catch (Exception e) {
                            ULog.e("[오류] 이의신청 상태 저장 예외 발생 : " + e.getMessage());
                        } finally {
                            dismissLoadingDialog();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ULog.e("이의신청 전송 실패 : " + error.getMessage());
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
                params.put("lno", String.valueOf(mLecItem.lecture_no));
                params.put("cno", mLecDetailItem.class_no);
                params.put("lecture_week", String.valueOf(mLecDetailItem.lecture_week));
                // mCurrentReasonItem is the selected spinner item, whose code the send button has
                // already checked is not empty.
                params.put("objection_cd", mCurrentReasonItem.objectionReasonCode);
                params.put("objection_detail", mObjectionContentsEt.getText().toString());
                params.put("user_type", "S");
                params.put("attend_type", mLecDetailItem.attend_type);
                params.put("locale", CommonUtil.getDeviceLanguage(getContext()));
                // Y/N from the flag passed to the constructor.
                params.put("is_cascade_yn", mIsCascade ? "Y" : "N");

                // The attachment array is sent as JSON text in one form field, for example
                // "[{\"fileName\":\"a.png\",...}]", or "[]" when there are no files.
                params.put("objection_attach", sendParams.optJSONArray("objection_attach").toString());
                return params;
            }
        };

        request.setRetryPolicy(mPolicy);
        mRequestQueue.add(request);
    }


    /**
     * Resolves the picked URI to a file path, then checks in order: empty path, duplicate, count,
     * extension and size. A file that passes gets a row tagged with its path, and the row's delete
     * icon removes it after confirmation.
     */
    public void setAttachFileUri(Intent intent) {
        final String REAL_PATH = RealPathUtil.getRealPath(getActivity(), intent.getData());

        /* 파일 부착 예외처리 */
        if (TextUtils.isEmpty(REAL_PATH)) {
            ULog.e("REAL_PATH : " + REAL_PATH + " / 경로를 얻을 수 없었습니다.");
            say(getString(R.string.file_not_exist_error));
            Toast.makeText(getActivity(), getString(R.string.file_not_exist_error), Toast.LENGTH_SHORT).show();
            return;
        }

        ULog.e("얻은 파일 경로 : " + REAL_PATH);

        for (int i = 0; i < mObjectionFileAttachmentLL.getChildCount(); i++) {
            // Paths are compared ignoring case, so "/x/A.pdf" and "/x/a.pdf" count as the same
            // file.
            if (mObjectionFileAttachmentLL.getChildAt(i).getTag().toString().equalsIgnoreCase(REAL_PATH)) {
                say(getString(R.string.file_is_already_entry));
                Toast.makeText(getActivity(), getString(R.string.file_is_already_entry), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // The duplicate check runs first, so with five rows a repeated file gets the duplicate
        // message, and a new file gets the count message.
        if (mObjectionFileAttachmentLL.getChildCount() >= RESTRICT_FILE_COUNT) {
            say(String.format(getString(R.string.file_is_too_many), String.valueOf(RESTRICT_FILE_COUNT)));
            Toast.makeText(getActivity(), String.format(getString(R.string.file_is_too_many), String.valueOf(RESTRICT_FILE_COUNT)), Toast.LENGTH_SHORT).show();
            return;
        }

        File file = new File(REAL_PATH);

        boolean isEnableFile = false;

        for (int i = 0; i < ALLOW_FILE_EXTENSION.length; i++) {
            if (file.getName().toLowerCase().endsWith("." + ALLOW_FILE_EXTENSION[i])) {
                isEnableFile = true;
                break;
            }
        }

        if (!isEnableFile) {
            say(getString(R.string.file_is_not_allowed_extension));
            Toast.makeText(getContext(), getString(R.string.file_is_not_allowed_extension), Toast.LENGTH_SHORT).show();
            return;
        }

        // The limit is shown in MB: 5,242,880 / 1,048,576 = 5.0, which the "###.###" pattern
        // prints as "5".
        if (file.length() > RESTRICT_FILE_SIZE_IN_BYTES) {
            DecimalFormat format = new DecimalFormat("###.###");
            final double fileMBSize = (double) RESTRICT_FILE_SIZE_IN_BYTES / (1024 * 1024);
            say(String.format(getString(R.string.file_is_too_huge), format.format(fileMBSize)));
            Toast.makeText(getActivity(), String.format(getString(R.string.file_is_too_huge), format.format(fileMBSize)), Toast.LENGTH_SHORT).show();
            return;
        }
        /* 파일 부착 예외처리 종료 */

        View fileRow = LayoutInflater.from(getActivity()).inflate(R.layout.file_attach_row, null);
        // The path tag is what the send button collects and what the delete and duplicate checks
        // compare.
        fileRow.setTag(REAL_PATH);
        TextView fileNameTv = fileRow.findViewById(R.id.file_attach_row_file_name_tv);
        ImageView fileDeleteIv = fileRow.findViewById(R.id.file_attach_row_del_iv);

        // The full path is shown, not just the file name.
        fileNameTv.setText(REAL_PATH);
        fileDeleteIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The file name for the confirmation is the last "/"-separated segment; for
                // example, ".../Download/a.pdf" gives "a.pdf".
                String[] pathArr = REAL_PATH.split("/");
                final String fileName = pathArr[pathArr.length - 1];
                say(String.format(getString(R.string.file_delete_confirm_message), fileName));
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.dialog_tag));
                builder.setMessage(String.format(getString(R.string.file_delete_confirm_message), fileName));
                builder.setPositiveButton(getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Duplicates are refused when rows are added, using the same
                        // case-insensitive compare, so at most one row carries this path.
                        for (int i = 0; i < mObjectionFileAttachmentLL.getChildCount(); i++) {
                            if (mObjectionFileAttachmentLL.getChildAt(i).getTag().toString().equalsIgnoreCase(REAL_PATH)) {
                                mObjectionFileAttachmentLL.removeView(mObjectionFileAttachmentLL.getChildAt(i));
                            }
                        }
                        // When the last row is removed, the empty hint shows again so it can start
                        // the picker.
                        if (mObjectionFileAttachmentLL.getChildCount() < 1) {
                            mObjectionFileEmptyTv.setVisibility(View.VISIBLE);
                        }

                        notifyFileAttachParentCellHeight();
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel_btn), null);

                if (!getActivity().isFinishing()) {
                    builder.show();
                }
            }
        });

        mObjectionFileAttachmentLL.addView(fileRow);
        // Right after addView there is always at least one row, so the hint is always hidden here.
        if (mObjectionFileAttachmentLL.getChildCount() > 0) {
            mObjectionFileEmptyTv.setVisibility(View.GONE);
        }
        notifyFileAttachParentCellHeight();
    }


    /**
     * Sizes the pending-upload block to the row count times the button's height when there is more
     * than one row, and to one button height otherwise. For example, a 48 px button with 3 rows
     * gives 144 px, and 0 or 1 row gives 48 px. getHeight is 0 until the button has been laid out.
     */
    private void notifyFileAttachParentCellHeight() {
        LinearLayout.LayoutParams buttonParams = (LinearLayout.LayoutParams) mObjectionFileAttachmentParentLL.getLayoutParams();
        int fileAddBtnHeight = mObjectionAttachBtnRL.getHeight();
        buttonParams.height = mObjectionFileAttachmentLL.getChildCount() > 1 ?
                mObjectionFileAttachmentLL.getChildCount() * mObjectionAttachBtnRL.getHeight() : fileAddBtnHeight;
        mObjectionFileAttachmentParentLL.setLayoutParams(buttonParams);
    }


    /**
     * Clears stored user data and the last update date, then opens RegistStudActivity in a new
     * task. NEW_TASK with CLEAR_TASK removes the existing activities of that task, and this
     * activity finishes as well.
     */
    private void tokenInvalidProc() {
        say(getString(R.string.error_api_tokeninvalid));
        dismissLoadingDialog();
        UserInformation.getInstance(getActivity()).clearData();
        Setting.getInstance(getActivity()).setLastUpdateDate(null);

        Intent registIntent = new Intent(getActivity(), RegistStudActivity.class);
        registIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(registIntent);
        getActivity().finish();
    }


    /**
     * The null and isShowing checks make repeated calls harmless, and only the dialog currently
     * referenced is dismissed.
     */
    private void dismissLoadingDialog() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }
}
