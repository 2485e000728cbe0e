/*
 * Fetches a lecture's pop-quiz entries from the university server, shows them in a list and lets
 * the user send a new memo entry. onCreateView builds the list and buttons in bindEvent, which
 * asks for the list at once. The reply fills the shared item array, sorts it by time of day and
 * posts message 0 to a handler that shows either the list or an empty panel. The add button flips
 * a ViewFlipper to the input page and tells a listener, and a successful save flips it back when
 * its dialog is confirmed. Each request shows a progress dialog that dismissLoadingDialog closes,
 * which also clears the lock that refreshList checks before starting a list request.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.Fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elvinex.attendance.ucheckplusstud_eulji.Activity.RegistStudActivity;
import com.elvinex.attendance.ucheckplusstud_eulji.Adapter.PopQuizListAdapter;
import com.elvinex.attendance.ucheckplusstud_eulji.Etc.SimpleDividerItemDecoration;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.Setting;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud_eulji.R;
import com.elvinex.attendance.ucheckplusstud_eulji.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud_eulji.Util.ULog;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_PopQuiz.ListPopQuizItem;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_PopQuiz.PopQuizItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PopQuizFragment extends BaseFragment {

    //Data
    private ArrayList<PopQuizItem> mPopQuizListItemArr;
    /**
     * Wraps the same array object as mPopQuizListItemArr, so rows added to that array appear once
     * notifyDataSetChanged is called.
     */
    private PopQuizListAdapter mPopQuizListAdapter;
    /**
     * True while the input page of the flipper is showing; the add button sets it and
     * restoreViewFilpper clears it.
     */
    private boolean mIsFlipped;
    /**
     * Set by refreshList and cleared by dismissLoadingDialog, so a refresh is ignored until some
     * request's reply or error has run dismissLoadingDialog.
     */
    private boolean mProcessLock;
    /**
     * -1 means no class number was given; both request methods then return without contacting the
     * server.
     */
    private int mClassNo;
    private int mLectureNo;

    //UI
    private ViewFlipper mViewFlipper;
    private RecyclerView mPopQuizLv;
    private RelativeLayout mPopQuizSelectRL;
    private EditText mPopQuizInsertEt;
    private Button mPopQuizInsertBtn;
    /**
     * One field for both requests; each new ProgressDialog.show replaces the reference, and
     * dismissLoadingDialog closes whichever dialog was shown last.
     */
    private ProgressDialog mLoadingDialog;
    private RelativeLayout mPopQuizEmptyRL;
    private RelativeLayout mPopQuizRegBtnRL;

    /**
     * Told the new flip state each time the add button or restoreViewFilpper changes it; may be
     * null.
     */
    private OnViewFlipperStateListener mListener;

    public interface OnViewFlipperStateListener {
        public void OnFlipStateChange(boolean isFlipped);
    }

    public PopQuizFragment() {

    }

    /**
     * A value of -1 for either number makes both request methods return without contacting the
     * server. The numbers are kept in the arguments too, so a fragment that the system makes again
     * with the empty constructor reads them back in onCreate.
     */
    public PopQuizFragment(int lectureNo, int classNo) {
        mLectureNo = lectureNo;
        mClassNo = classNo;
        android.os.Bundle args = new android.os.Bundle();
        args.putInt("LECTURE_NUMBER", lectureNo);
        args.putInt("CLASS_NO", classNo);
        setArguments(args);
    }

    public void setOnViewFlipperStateListener(OnViewFlipperStateListener listener) {
        this.mListener = listener;
    }

    /**
     * Both numbers default to -1 when a key is absent from the arguments, which makes the requests
     * return early.
     */
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLectureNo = getArguments().getInt("LECTURE_NUMBER", -1);
        mClassNo = getArguments().getInt("CLASS_NO", -1);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, android.os.Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.popquiz_fragment, null);
        bindEvent(v);
        return v;
    }

    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // BaseFragment drops a reply that comes after the fragment is gone, so its loading dialog
        // is closed here.
        dismissLoadingDialog();
        super.onDestroy();
    }

    private void bindEvent(View v) {
        // The array and adapter are made before the first request, since the reply clears and
        // fills this array in place.
        mPopQuizListItemArr = new ArrayList<>();
        mPopQuizListAdapter = new PopQuizListAdapter(getContext(), mPopQuizListItemArr);
        mViewFlipper = v.findViewById(R.id.popquiz_viewflipper);

        mPopQuizLv = v.findViewById(R.id.popquiz_lv);
        mPopQuizSelectRL = v.findViewById(R.id.popquiz_insert_rl);
        mPopQuizEmptyRL = v.findViewById(R.id.popquiz_no_lecture_rl);
        mPopQuizInsertEt = v.findViewById(R.id.popquiz_insert_et);
        mPopQuizInsertBtn = v.findViewById(R.id.popquiz_insert_btn);
        mPopQuizRegBtnRL = v.findViewById(R.id.popquiz_add_btn_rl);

        mPopQuizLv.addItemDecoration(new SimpleDividerItemDecoration(getContext()));
        mPopQuizLv.setLayoutManager(new LinearLayoutManager(getContext()));
        mPopQuizLv.setItemAnimator(new DefaultItemAnimator());
        mPopQuizLv.setAdapter(mPopQuizListAdapter);

        mPopQuizListAdapter.setOnClickerListEventListener(new PopQuizListAdapter.OnClickerListEventListener() {
            @Override
            public void onListItemSelected(int position, int type, PopQuizItem item) {
                if(item != null) {
                    if(item instanceof ListPopQuizItem){
                    }
                }
            }
        });

        // Pushes the flipper to its next child, the input page, with push animations, then reports
        // the flipped state.
        mPopQuizRegBtnRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.in_view_push));
                mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.out_view_push));
                mViewFlipper.showNext();

                mIsFlipped = true;
                if(mListener != null) mListener.OnFlipStateChange(mIsFlipped);
            }
        });

        // Empty text only shows a message and sends nothing. Otherwise a non-cancelable dialog is
        // shown first, so the user cannot start another save until the reply, an error or the
        // early return in requestSavePopQuiz dismisses it.
        mPopQuizInsertBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String insertText = mPopQuizInsertEt.getText().toString();

                if(!TextUtils.isEmpty(insertText)) {
                    mLoadingDialog = ProgressDialog.show(getContext(), getString(R.string.sending), getString(R.string.waiting));
                    mLoadingDialog.setCancelable(false);
                    requestSavePopQuiz(insertText);
                } else {
                    say(getString(R.string.no_insert_data));
                    Toast.makeText(getContext(), getContext().getString(R.string.no_insert_data), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The list is requested as soon as the view is built; this call does not set mProcessLock.
        setList();
    }

    public boolean getIsFlipped() {
        return mIsFlipped;
    }

    /**
     * Does nothing unless the input page is showing. showPrevious runs with the in and out
     * animations last set on the flipper, which are the push animations from the add button.
     */
    public void restoreViewFilpper() {
        if(mIsFlipped) {
            mViewFlipper.showPrevious();
            mIsFlipped = false;

            if(mListener != null) mListener.OnFlipStateChange(mIsFlipped);
        }
    }

    private void setList() {
        requestPopQuizList();
    }

    /**
     * Only message 0 is handled. It shows the empty panel when the array is null or empty and
     * otherwise shows the list from the top. For example, three parsed rows make the list visible
     * and scroll to row 0, while a result of 2 after the array was cleared shows the empty panel.
     */
    private Handler mPopQuizHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch(msg.what) {
                case 0:
                    if(mPopQuizListItemArr == null || mPopQuizListItemArr.size() == 0) {
                        mPopQuizEmptyRL.setVisibility(View.VISIBLE);
                        mPopQuizLv.setVisibility(View.GONE);
                    } else {
                        mPopQuizEmptyRL.setVisibility(View.GONE);
                        mPopQuizLv.setVisibility(View.VISIBLE);
                        mPopQuizListAdapter.notifyDataSetChanged();
                        mPopQuizLv.scrollToPosition(0);
                    }
                    break;
            }

            super.handleMessage(msg);
        }
    };

    /**
     * Sends the POST form fields from getParams below, and the listener parses the JSON reply on
     * Volley's delivery thread.
     */
    private void requestPopQuizList() {
        if(mLectureNo == -1 || mClassNo == -1)
            return;

        // Unlike the save dialog, this one is left cancelable.
        mLoadingDialog = ProgressDialog.show(getContext(), getString(R.string.searching), getString(R.string.waiting));

        String url = UniversityInformation.getInstance(getContext()).getUniversityUrl();
        url += "/sacApp2/popquizList.do";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                try {
                    ULog.i("responsePopQuizList : " + s);
                    // The array is cleared before parsing, so old rows are gone even when the
                    // reply turns out to be an error.
                    mPopQuizListItemArr.clear();
                    mPopQuizListAdapter.notifyDataSetChanged();

                    String errCode = "";
                    String errMsg = "";

                    JSONObject jsonObject = new JSONObject(s);
                    // optInt gives 0 when "result" is missing, so such a reply takes the error
                    // branch. "value" is read as text here; on success it holds an array instead,
                    // whose JSON text lands in msg.
                    int result = jsonObject.optInt("result");
                    String msg = jsonObject.optString("value");

                    switch (result) {
                        case 1:
                            // Each array element is read as an object with lecture_time and
                            // lecture_memo. A non-object element makes optJSONObject return null,
                            // and the exception that follows lands in the catch below, which shows
                            // the network error.
                            JSONArray jsonArray = jsonObject.optJSONArray("value");

                            if(jsonArray != null) {
                                for(int i = 0; i < jsonArray.length(); i++) {
                                    ListPopQuizItem listPopQuiz = new ListPopQuizItem();
                                    listPopQuiz.type = PopQuizListAdapter.POPQUIZ_TYPE_ROW;
                                    listPopQuiz.lecture_time = jsonArray.optJSONObject(i).optString("lecture_time");
                                    listPopQuiz.lecture_memo = jsonArray.optJSONObject(i).optString("lecture_memo");
                                    mPopQuizListItemArr.add(listPopQuiz);
                                }
                                sortPopQuizListItemWithTime(mPopQuizListItemArr);
                                mPopQuizHandler.sendEmptyMessage(0);
                            }
                            else {
                                errCode = "[오류] 팝퀴즈 데이터 전송 통신 실패";
                                errMsg = " , result : " + result + " msg : " + msg;
                                ULog.e(errCode + errMsg);
                            }
                            break;
                        // "value" carries an error key. The token-invalid and incorrect-phone keys
                        // sign the user out through tokenInvalidProc. Other keys are turned into a
                        // message by CommonUtil, and an empty key shows the network error.
                        case 0:
                            if(!TextUtils.isEmpty(msg)) {
                                if(!"error.api.tokeninvalid".equalsIgnoreCase(msg) && !"error.api.incorrect_phone".equalsIgnoreCase(msg)) {
                                    String resMsg = CommonUtil.getResultMsgResFromResultString(msg, getContext());
                                    Toast.makeText(getContext(), resMsg, Toast.LENGTH_SHORT).show();
                                    say(resMsg);
                                    errCode = "[오류] 팝퀴즈 데이터 전송 통신 실패";
                                    errMsg = " , result : " + result + " msg : " + msg;
                                    ULog.e(errCode + errMsg);
                                }
                                else {
                                    tokenInvalidProc();
                                }
                            }
                            else {
                                say(getString(R.string.network_error));
                                Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                            }

                            break;
                        // The array was already cleared, so posting message 0 here shows the empty
                        // panel.
                        case 2:
                            mPopQuizHandler.sendEmptyMessage(0);
                            break;
                    }

                    // Runs after every case, including result values the switch does not list.
                    dismissLoadingDialog();
                } catch(Exception e) {
                    say(getString(R.string.network_error));
                    Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                    dismissLoadingDialog();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                say(getString(R.string.network_error));
                Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                dismissLoadingDialog();
            }
        }){
            // Volley sends these as form fields of the POST body, read when the request is
            // performed.
            @Override
            protected Map<String, String> getParams() {
                Map<String,String> params = new HashMap<String, String>();
                params.put("token", UserInformation.getInstance(getContext()).getToken());
                params.put("lno", String.valueOf(mLectureNo));
                params.put("cno", String.valueOf(mClassNo));
                params.put("locale", CommonUtil.getDeviceLanguage(getContext()));
                return params;
            }
        };

        stringRequest.setRetryPolicy(mPolicy);
        mRequestQueue.add(stringRequest);
    }

    /**
     * Orders rows by lecture_time parsed as HH:mm:ss. Every parsed value falls on the same default
     * day, so only the time of day counts: "09:30:00" sorts before "13:05:10". A pair that fails
     * to parse, or that is not two ListPopQuizItems, compares as 0, and Collections.sort is
     * stable, so such pairs keep their received order.
     */
    private void sortPopQuizListItemWithTime(ArrayList<PopQuizItem> popQuizItemArr) {
        if(popQuizItemArr == null || popQuizItemArr.size() == 0)
            return;

        Collections.sort(popQuizItemArr, new Comparator<PopQuizItem>() {
            @Override
            public int compare(PopQuizItem item1, PopQuizItem item2) {
                if(item1 instanceof ListPopQuizItem && item2 instanceof ListPopQuizItem) {
                    final ListPopQuizItem listItem1 = (ListPopQuizItem) item1;
                    final ListPopQuizItem listItem2 = (ListPopQuizItem) item2;

                    SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
                    try {
                        Date date1 = format.parse(listItem1.lecture_time);
                        Date date2 = format.parse(listItem2.lecture_time);

                        if(date1.before(date2))
                            return -1;
                        else if (date2.before(date1))
                            return 1;
                        else
                            return 0;

                    } catch (Exception e) {
                        ULog.e("[오류] 팝퀴즈 강의시간대별 정렬 실패 : " + e.getMessage());
                    }
                }

                return 0;
            }
        });
    }

    /**
     * The insert button has already shown a dialog, so the early return must dismiss it before
     * leaving.
     */
    private void requestSavePopQuiz(final String insertMemo) {
        if(mLectureNo == -1 || mClassNo == -1) {
            dismissLoadingDialog();
            return;
        }

        String url = UniversityInformation.getInstance(getContext()).getUniversityUrl();
        url += "/sacApp2/popquizSave.do";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                try {
                    ULog.i("responseSavePopQuiz : " + s);
                    JSONObject jsonObject = new JSONObject(s);
                    int result = jsonObject.optInt("result");
                    String msg = jsonObject.optString("value");
                    String resMsg = "";

                    switch (result) {
                        // Clears the input and hides the keyboard. The success dialog cannot be
                        // cancelled, so only its confirm button closes it, and that button returns
                        // the flipper to the list page.
                        case 1:
                            dismissLoadingDialog();
                            mPopQuizInsertEt.setText("");
                            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(mPopQuizInsertEt.getWindowToken(), 0);
                            say(getString(R.string.success));

                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(getString(R.string.dialog_tag));
                            builder.setMessage(getString(R.string.success));
                            builder.setCancelable(false);

                            builder.setPositiveButton(getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    say(getString(R.string.confirm_btn));
                                    restoreViewFilpper();
                                }
                            });

                            // The dialog is not shown on an activity that is already finishing.
                            if(!getActivity().isFinishing())
                                builder.show();
                            break;
                        case 0:
                            String errCode = "";
                            String errMsg = "";
                            if(!TextUtils.isEmpty(msg)) {
                                if(!"error.api.tokeninvalid".equalsIgnoreCase(msg) && !"error.api.incorrect_phone".equalsIgnoreCase(msg)) {
                                    resMsg = CommonUtil.getResultMsgResFromResultString(msg, getContext());
                                    say(resMsg);
                                    Toast.makeText(getContext(), resMsg, Toast.LENGTH_SHORT).show();
                                    errCode = "[오류] 팝퀴즈 데이터 전송 통신 실패";
                                    errMsg = " , result : " + result + " msg : " + msg;
                                    ULog.e(errCode + errMsg);
                                }
                                else {
                                    tokenInvalidProc();
                                }
                            }
                            else {
                                say(getString(R.string.network_error));
                                Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                            }

                            break;
                        // Result 2 means the server refused the memo. The text of "value" is
                        // mapped to a message, and the whole reply is logged.
                        case 2:
                            say(CommonUtil.getResultMsgResFromResultString(msg, getContext()));
                            Toast.makeText(getContext(), CommonUtil.getResultMsgResFromResultString(msg, getContext()), Toast.LENGTH_SHORT).show();
                            ULog.e("[오류] 팝퀴즈 데이터 전송 실패 : " + jsonObject.toString());
                            break;
                    }
                } catch(Exception e) {
                    say(getString(R.string.network_error));
                    dismissLoadingDialog();
                } finally {
                    dismissLoadingDialog();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                say(getString(R.string.network_error));
                Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                dismissLoadingDialog();
            }
        }) {
            // The same fields as the list request, plus the memo text captured from the insert
            // button.
            @Override
            protected Map<String, String> getParams() {
                Map<String,String> params = new HashMap<String, String>();
                params.put("lno", String.valueOf(mLectureNo));
                params.put("token", UserInformation.getInstance(getContext()).getToken());
                params.put("cno", String.valueOf(mClassNo));
                params.put("memo", insertMemo);
                params.put("locale", CommonUtil.getDeviceLanguage(getContext()));
                return params;
            }
        };

        stringRequest.setRetryPolicy(mPolicy);
        mRequestQueue.add(stringRequest);
    }

    /**
     * Clears the stored user data and the last update date, then starts the registration activity.
     * NEW_TASK with CLEAR_TASK removes the existing task's activities, and the current activity is
     * also finished.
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

    /**
     * Safe to call repeatedly, since the save path can run it up to three times for one reply. It
     * checks for a missing or hidden dialog, and it always clears the lock.
     */
    private void dismissLoadingDialog() {
        if(mLoadingDialog != null && mLoadingDialog.isShowing())
            mLoadingDialog.dismiss();

        mProcessLock = false;
    }

    /**
     * Starts a list request only while no earlier refresh is waiting on a reply. The request
     * itself clears the array and refills it.
     */
    public void refreshList() {
        if(!mProcessLock) {
            mProcessLock = true;
            setList();
        }
    }
}
