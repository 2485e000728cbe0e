/*
 * Loads the student's special-lecture records from the university server and lists them newest
 * first, opening a detail screen when a lecture row is tapped. onCreateView builds the view, and
 * bindEvent hands mSpecialViewingItemArr to the adapter, then calls setList, which builds the
 * endpoint URL for requestSpecialResultList to POST the stored token and device locale. The
 * response listener reads the JSON result code, fills and sorts that shared list, and sends a
 * message to mSpecialLectureHandler, which switches between the list and the empty-result view and
 * refreshes the adapter. Token or phone errors go to tokenInvalidProc, which wipes the stored user
 * data and sends the user to registration. refreshList starts a new request only while
 * mProcessLock is clear, and dismissLoadingDialog clears it again.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.Fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elvinex.attendance.ucheckplusstud_eulji.Activity.RegistStudActivity;
import com.elvinex.attendance.ucheckplusstud_eulji.Activity.SpecialViewingDetailActivity;
import com.elvinex.attendance.ucheckplusstud_eulji.Adapter.SpecialLectureViewingListAdapter;
import com.elvinex.attendance.ucheckplusstud_eulji.Etc.SimpleDividerItemDecoration;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.Setting;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud_eulji.R;
import com.elvinex.attendance.ucheckplusstud_eulji.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud_eulji.Util.ULog;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_SpecialLecture.SpecialLectureItem;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_SpecialLecture.SpecialLectureViewingItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpecialViewingFragment extends BaseFragment {

    private RecyclerView mSpecialViewingLv;
    /**
     * The same list object is given to the adapter, so it is always changed in place and then
     * announced with notifyDataSetChanged; assigning a new list here would leave the adapter
     * showing the old one.
     */
    private ArrayList<SpecialLectureItem> mSpecialViewingItemArr;
    private ProgressDialog mLoadingDialog;
    private RelativeLayout mEmptyResultRL;
    private SpecialLectureViewingListAdapter mSpecialLectureViewingListAdapter;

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
        // Inflated with a null parent, so the layout_ attributes on the layout's root are not
        // applied.
        View fragmentView = inflater.inflate(R.layout.special_viewing_fragment, null);
        bindEvent(fragmentView);
        return fragmentView;
    }

    private void bindEvent(View fragmentView) {
        mSpecialViewingLv = fragmentView.findViewById(R.id.special_viewing_list);
        mEmptyResultRL = fragmentView.findViewById(R.id.special_no_lecture_rl);
        mSpecialViewingItemArr = new ArrayList<SpecialLectureItem>();
        mSpecialLectureViewingListAdapter = new SpecialLectureViewingListAdapter(getContext(), mSpecialViewingItemArr);
        mSpecialLectureViewingListAdapter.setOnSpecialViewingListEventListener(new SpecialLectureViewingListAdapter.OnSpecialViewingListEventListener() {
            @Override
            public void onListItemSelected(int position, int viewType, SpecialLectureItem specialLectureItem) {
                // 항목 선택 시 상세 정보 화면 띄움
                if(viewType == SpecialLectureViewingListAdapter.SPECIAL_VIEWING_TYPE_LECTURE_ROW) {
                    // Only rows of the lecture type that hold a SpecialLectureViewingItem open the
                    // detail screen; any other view type or item class is ignored.
                    if(specialLectureItem instanceof SpecialLectureViewingItem) {
                        SpecialLectureViewingItem specialLectureViewingItem = (SpecialLectureViewingItem) specialLectureItem;
                        Intent specialViewingDetailIntent = new Intent(getContext(), SpecialViewingDetailActivity.class);
                        // With CLEAR_TOP and SINGLE_TOP, if a detail screen is already in the
                        // task, the screens above it are closed and that instance gets the new
                        // intent instead of a second one being stacked.
                        specialViewingDetailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        // The tapped item is passed whole under the key SPECIAL_LEC_ITEM.
                        specialViewingDetailIntent.putExtra("SPECIAL_LEC_ITEM", specialLectureViewingItem);
                        startActivity(specialViewingDetailIntent);
                        getActivity().overridePendingTransition(R.anim.fade, R.anim.hold);
                    }
                }
            }
        });
        mSpecialViewingLv.addItemDecoration(new SimpleDividerItemDecoration(getContext()));
        mSpecialViewingLv.setLayoutManager(new LinearLayoutManager(getContext()));
        mSpecialViewingLv.setItemAnimator(new DefaultItemAnimator());
        mSpecialViewingLv.setAdapter(mSpecialLectureViewingListAdapter);
        // The first load runs as soon as the view is built, so every onCreateView sends a new
        // request.
        setList();
    }

    private void setList() {
        // 설정에 저장하고 있는 대학 정보 url을 받아옴
        String url = UniversityInformation.getInstance(getContext()).getUniversityUrl();
        // The fixed endpoint path is appended to the university base URL kept in settings.
        url += "/sacApp2/lectureReplace.do";
        requestSpecialResultList(url);
    }

    private void requestSpecialResultList(String url) {
        // The dialog title comes from the list header string, and the message puts the searching
        // text and the waiting text on two lines.
        mLoadingDialog = ProgressDialog.show(getContext(), getString(R.string.special_lecture_list_header_title),
                getString(R.string.special_lecture_attendance_list_searching) + "\n" + getString(R.string.waiting));
        // The shared list is emptied before the request is sent, and the list is told at once. The
        // rows are refilled only when the response arrives.
        mSpecialViewingItemArr.clear();
        mSpecialLectureViewingListAdapter.notifyDataSetChanged();
        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    ULog.i("responseSpecialResultList : " + response);
                    JSONObject json = new JSONObject(response);
                    // optInt gives 0 when "result" is missing or not a number, so such a reply
                    // takes the error branch. A code with no case, such as 3, changes nothing on
                    // screen, though the finally block still closes the dialog.
                    int result = json.optInt("result");
                    String msg = null;
                    switch (result) {
                        // 0 : error
                        case 0:
                            // optString gives an empty string when "value" is missing, so the
                            // isEmpty check sends that case to the generic network-error message.
                            msg = json.optString("value");
                            if (!TextUtils.isEmpty(msg)) {
                                // Either token error code, in any letter case, ends the session
                                // instead of showing a message.
                                if("error.api.tokeninvalid".equalsIgnoreCase(msg)
                                        || "error.api.incorrect_phone".equalsIgnoreCase(msg)) {
                                    // 서버에서 DB에 등록된 단말이 아니라는 메세지를 받으면
                                    tokenInvalidProc();
                                }
                                else {
                                    // 서버에서 넘어온 에러 메세지를 리소스 값으로 변환하는 메서드
                                    msg = CommonUtil.getResultMsgResFromResultString(msg, getContext());
                                    // The converted message is passed to say and also shown as a
                                    // toast.
                                    say(msg);
                                    Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                say(getString(R.string.network_error));
                                Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                                ULog.e("[오류] 특강 출결 상세 데이터 통신 실패 , result : " + result + " msg : " + msg);
                            }
                            break;
                        // 1 : ok
                        case 1:
                            // optJSONArray returns null when "value" is missing or is not an
                            // array, and that is handled like the "no data" code 2.
                            JSONArray msgArr = json.optJSONArray("value");
                            if (msgArr != null) {
                                for (int i = 0; i < msgArr.length(); i++) {
                                    SpecialLectureViewingItem specialLectureViewingItem = new SpecialLectureViewingItem();
                                    specialLectureViewingItem.type = SpecialLectureViewingListAdapter.SPECIAL_VIEWING_TYPE_LECTURE_ROW;
                                    // Missing fields become an empty string or, for lecture_no, 0,
                                    // because each one is read with an opt method.
                                    specialLectureViewingItem.start_time = msgArr.optJSONObject(i).optString("start_time");
                                    specialLectureViewingItem.end_time = msgArr.optJSONObject(i).optString("end_time");
                                    specialLectureViewingItem.curriculum_nm = msgArr.optJSONObject(i).optString("curriculum_nm");
                                    specialLectureViewingItem.teacher_nm = msgArr.optJSONObject(i).optString("teacher_nm");
                                    specialLectureViewingItem.room_nm = msgArr.optJSONObject(i).optString("room_nm");
                                    specialLectureViewingItem.lecture_no = msgArr.optJSONObject(i).optInt("lecture_no");
                                    specialLectureViewingItem.lecture_date = msgArr.optJSONObject(i).optString("lecture_date");
                                    specialLectureViewingItem.s_lecture_type = msgArr.optJSONObject(i).optString("s_lecture_type");
                                    mSpecialViewingItemArr.add(specialLectureViewingItem);
                                }
                                // The list is sorted before the handler message, so the adapter
                                // never shows the rows in server order.
                                sortSpecialLectureListItemWithDate(mSpecialViewingItemArr);
                                // Message 0 shows the list and hides the empty view. This is sent
                                // even when the array has no elements, so an empty array shows an
                                // empty list and not the empty-result view.
                                mSpecialLectureHandler.sendEmptyMessage(0);
                            } else {
                                say(getString(R.string.no_data));
                                mSpecialLectureHandler.sendEmptyMessage(1);
                            }
                            break;
                        // 2 : no data
                        case 2:
                            say(getString(R.string.no_data));
                            mSpecialLectureHandler.sendEmptyMessage(1);
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs on every path through the response, so the dialog closes and
                    // mProcessLock is released even after an exception.
                    dismissLoadingDialog();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failed requests show the network-error text by say and by toast, then release
                // the dialog and lock just as a response would.
                say(getString(R.string.network_error));
                Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                dismissLoadingDialog();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Sent as form fields of the POST: the stored token and the device language from
                // CommonUtil.
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", UserInformation.getInstance(getContext()).getToken());
                params.put("locale", CommonUtil.getDeviceLanguage(getContext()));
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return super.getHeaders();
            }
        };
        // The request uses the mPolicy retry policy and the mRequestQueue queue inherited from
        // BaseFragment.
        strReq.setRetryPolicy(mPolicy);
        mRequestQueue.add(strReq);
    }


    /**
     * Both messages redraw from the shared list. The message code picks which view shows: 0 shows
     * the list and 1 shows the empty-result layout.
     */
    private Handler mSpecialLectureHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    mSpecialViewingLv.setVisibility(View.VISIBLE);
                    mEmptyResultRL.setVisibility(View.GONE);
                    mSpecialLectureViewingListAdapter.notifyDataSetChanged();
                    break;

                case 1:
                    mSpecialViewingLv.setVisibility(View.GONE);
                    mEmptyResultRL.setVisibility(View.VISIBLE);
                    mSpecialLectureViewingListAdapter.notifyDataSetChanged();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * refreshList sets this and dismissLoadingDialog clears it, so repeated refresh calls are
     * ignored while a request is open. The first load from bindEvent does not set it.
     */
    private boolean mProcessLock = false;
    private void dismissLoadingDialog() {
        // mLoadingDialog is null until the first request, and dismiss is only called on a showing
        // dialog, so this method can run several times in a row, as it does from onDestroy and the
        // response paths.
        if (mLoadingDialog != null) {
            if (mLoadingDialog.isShowing())
                mLoadingDialog.dismiss();
        }
        mProcessLock = false;
    }

    private void tokenInvalidProc() {
        // The dialog is closed before the screen changes, and the stored user data and last
        // attendance update date are cleared before registration starts.
        say(getString(R.string.error_api_tokeninvalid));
        dismissLoadingDialog();
        UserInformation.getInstance(getContext()).clearData(); // 유저 정보 지워주고
        Setting.getInstance(getContext()).setLastUpdateDate(null); // 출결 리스트 마지막 업데이트 현황 지워줌
        Intent registStudIntent = new Intent(getContext(), RegistStudActivity.class);
        // NEW_TASK with CLEAR_TASK starts registration in a fresh task with every earlier activity
        // removed, so Back cannot return to the logged-in screens; the host activity is finished
        // as well.
        registStudIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(registStudIntent);
        getActivity().finish();
    }

    public void refreshList() {
        // A call while mProcessLock is true does nothing; the lock is released when the response
        // or error arrives.
        if (!mProcessLock) {
            mProcessLock = true;
            setList();
        }
    }

    private void sortSpecialLectureListItemWithDate(ArrayList<SpecialLectureItem> items) {
        // Returns at once when the list is null or empty.
        if (items == null || items.size() == 0)
            return;

        Collections.sort(items, new Comparator<SpecialLectureItem>() {
            @Override
            public int compare(SpecialLectureItem item1, SpecialLectureItem item2) {
                if (item1 instanceof SpecialLectureViewingItem && item2 instanceof SpecialLectureViewingItem) {
                    SpecialLectureViewingItem specialLectureViewingItem1 = (SpecialLectureViewingItem) item1;
                    SpecialLectureViewingItem specialLectureViewingItem2 = (SpecialLectureViewingItem) item2;
                    int compare = 0;
                    // Each item's lecture_date (yyyyMMdd) and start_time (HH:mm) are joined with a
                    // space and parsed together, so lectures on the same day are ordered by start
                    // time.
                    SimpleDateFormat dateForm = new SimpleDateFormat("yyyyMMdd HH:mm");
                    try {
                        Date date1 = dateForm.parse(specialLectureViewingItem1.lecture_date + " " + specialLectureViewingItem1.start_time);
                        Date date2 = dateForm.parse(specialLectureViewingItem2.lecture_date + " " + specialLectureViewingItem2.start_time);
                        // 최신 날짜가 먼저 오도록 내림차순 정렬
                        if (date1.before(date2)) {
                            compare = 1;
                        } else if (date2.before(date1)) {
                            compare = -1;
                        }
                    } catch (Exception e) {
                        ULog.e("[오류] 특강출결조회 아이템 시간순 정렬 실패 : " + e.getMessage());
                    }
                    return compare;
                }
                else {
                    // Items of any other class count as equal. Collections.sort is stable, so
                    // their relative order is kept.
                    return 0;
                }
            }
        });
    }
}
