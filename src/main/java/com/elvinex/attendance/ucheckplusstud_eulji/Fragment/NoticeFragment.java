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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elvinex.attendance.ucheckplusstud_eulji.Activity.BaseFragmentActivity;
import com.elvinex.attendance.ucheckplusstud_eulji.Activity.NoticeDetailActivity;
import com.elvinex.attendance.ucheckplusstud_eulji.Activity.RegistStudActivity;
import com.elvinex.attendance.ucheckplusstud_eulji.Adapter.AttendanceNoticeListAdapter;
import com.elvinex.attendance.ucheckplusstud_eulji.Etc.SimpleDividerItemDecoration;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.Setting;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud_eulji.R;
import com.elvinex.attendance.ucheckplusstud_eulji.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud_eulji.Util.ULog;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_NoticeList.NoticeItem;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_NoticeList.NoticeRowItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 출석부 공지사항 목록을 담당하는 fragment
 @see           Fragment
 **/

public class NoticeFragment extends BaseFragment {

    // 변수선언
    private AttendanceNoticeListAdapter mAttendanceNoticeAdapter;


    private RecyclerView mNoticeLv;

    // 공지사항 Array
    private ArrayList<NoticeItem> mNoticeItemArr = new ArrayList<>();
    // 로딩 다이얼로그
    private ProgressDialog mLoadingDialog;
    // 공지사항 목록이 비어 있을 떄
    private RelativeLayout mEmptyResultRL;
    // 실행 중복 방지 곻음
    private boolean mProcessLock;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // With a null parent, the layout params of the layout root are not applied.
        View view = inflater.inflate(R.layout.notice_fragment, null);
        bindEvent(view);
        return view;
    }

    // 메뉴에서 열릴 때와 상세에서 돌아올 때 목록(읽음 표시, 읽지 않은 수)을 다시 받는다.
    @Override
    public void onResume() {
        super.onResume();
        refreshList();
    }



    /**
     이벤트 리스너 초기화

     @param view       view
     **/

    private void bindEvent(View view) {
        // 변수 초기화
        mEmptyResultRL = view.findViewById(R.id.qna_article_no_notices_rl);
        mNoticeLv = view.findViewById(R.id.qna_article_recycler_list);
        //Array를 adapter에 전달
        mAttendanceNoticeAdapter = new AttendanceNoticeListAdapter(mNoticeItemArr, getContext());
        mNoticeLv.addItemDecoration(new SimpleDividerItemDecoration(getContext()));
        mNoticeLv.setLayoutManager(new LinearLayoutManager(getContext()));
        mNoticeLv.setItemAnimator(new DefaultItemAnimator());
        mNoticeLv.setAdapter(mAttendanceNoticeAdapter);

        // 클릭리스너를 통한 출석부 상세화면으로 전달되는 값 정의
        mAttendanceNoticeAdapter.setOnNoticeListEventListener(new AttendanceNoticeListAdapter.OnNoticeListEventListener() {
            @Override
            public void onListItemSelected(int type, int position, NoticeItem model) {
                if (model instanceof NoticeRowItem) {
                    NoticeRowItem rowItem = (NoticeRowItem) model;
                    //애뉴 아이템이 실행 됐을때 체크하고 상세화면으로 이동
                    Intent intent = new Intent(getContext(), NoticeDetailActivity.class);
                    // NoticeRowItem must stay Serializable or Parcelable for this putExtra
                    // overload.
                    intent.putExtra("NOTICE_ROW_ITEM", rowItem);
                    // CLEAR_TOP with SINGLE_TOP reuses a detail screen already on top instead of
                    // stacking another one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    getActivity().startActivity(intent);
                }
            }
        });
    }

    // 공지사항 목록 핸들러 정의
    private Handler mNoticeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // what 0 shows the list, what 1 shows the empty-result layout. Both refresh the
            // adapter after mNoticeItemArr has changed.
            switch (msg.what) {
                case 0:
                    mNoticeLv.setVisibility(View.VISIBLE);
                    mEmptyResultRL.setVisibility(View.GONE);
                    mAttendanceNoticeAdapter.notifyDataSetChanged();
                    break;
                case 1:
                    mNoticeLv.setVisibility(View.GONE);
                    mEmptyResultRL.setVisibility(View.VISIBLE);
                    mAttendanceNoticeAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    // 공지사항 목록 서버쪽 호출
    private void requestNoticeList() {

        // 프로그래스 다이얼로그 초기화
        mLoadingDialog = ProgressDialog.show(getContext(), getString(R.string.system_in_progress), getString(R.string.system_in_request) + "\n" + getString(R.string.waiting));

        // The notice list endpoint is appended to the university's base URL.
        String requestUrl = UniversityInformation.getInstance(getContext()).getUniversityUrl() + "/sacApp2/notifyList.do";
        StringRequest request = new StringRequest(Request.Method.POST, requestUrl,
                // 서버쪽 데이터가 정상으로 받아지는 경우
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            ULog.i("responseNoticeList : " + response.toString());
                            JSONObject json = new JSONObject(response);
                            int result = json.optInt("result");
                            switch (result) {
                                case 1:
                                    JSONArray noticeListJsonArr = json.optJSONArray("value");  // 공지사항 목록 가져오기
                                    int unreadCount = 0;

                                    if (noticeListJsonArr != null) {
                                        mNoticeItemArr.clear();
                                        for (int i = 0; i < noticeListJsonArr.length(); i++) {
                                            JSONObject noticeObj = noticeListJsonArr.optJSONObject(i);
                                            NoticeRowItem noticeRowItem = new NoticeRowItem();  // 공지사항 row item 선언
                                            // item통해서 가져와서 item에 담근체 넣기
                                            noticeRowItem.type = 0;
                                            noticeRowItem.notify_type = noticeObj.optString("notify_type");
                                            noticeRowItem.notify_title = noticeObj.optString("notify_title");
                                            noticeRowItem.file_yn = noticeObj.optString("file_yn");
                                            noticeRowItem.notify_no = noticeObj.optInt("notify_no");
                                            // optBoolean returns false when the key is missing or
                                            // not a boolean, so such a notice is stored as 0 and
                                            // counted as unread.
                                            noticeRowItem.read_yn = noticeObj.optBoolean("read_yn") ? 1 : 0;
                                            noticeRowItem.notify_date = noticeObj.optString("notify_date");
                                            // Only unread rows add to the count shown in the title
                                            // bar below.
                                            if (noticeRowItem.read_yn != 1) {
                                                unreadCount++;
                                            }
                                            mNoticeItemArr.add(noticeRowItem);
                                        }
                                    }

                                    //Sort
                                    sortNoticeListItemWithNotifyNo(mNoticeItemArr);
                                    // Collections.sort is stable, so sorting by date after sorting
                                    // by notify_no gives newest day first and, within one day,
                                    // higher notify_no first. For example, notices 5 and 7 on one
                                    // day and notice 3 on a later day end up as 3, 7, 5. Swapping
                                    // the two sort calls would lose the tie order.
                                    sortNoticeListItemWithDate(mNoticeItemArr);

                                    //Count unread tag
                                    if (unreadCount > 0) {
                                        // The title can only be set when the host is a
                                        // BaseFragmentActivity. With no unread notices the bare
                                        // title is shown, without a count.
                                        if (getActivity() instanceof BaseFragmentActivity) {
                                            ((BaseFragmentActivity) getActivity()).setBlueTitleBarText(getString(R.string.its_notice_list_tag) + " " + String.format(getString(R.string.notice_unread_count_tag), String.valueOf(unreadCount)));
                                        }
                                    } else {
                                        if (getActivity() instanceof BaseFragmentActivity) {
                                            ((BaseFragmentActivity) getActivity()).setBlueTitleBarText(getString(R.string.its_notice_list_tag));
                                        }
                                    }

                                    // Message 0 shows the list and message 1 shows the empty view.
                                    if (mNoticeItemArr.size() > 0) {
                                        mNoticeHandler.sendEmptyMessage(0);
                                    } else {
                                        mNoticeHandler.sendEmptyMessage(1);
                                    }

                                    break;
                                case 0:
                                    String msgStr = json.optString("value");
                                    if (!TextUtils.isEmpty(msgStr)) {
                                        // These two codes mean the stored registration is no
                                        // longer accepted, so the user is sent back to
                                        // registration rather than shown a toast.
                                        if ("error.api.tokeninvalid".equalsIgnoreCase(msgStr) || "error.api.incorrect_phone".equalsIgnoreCase(msgStr)) {
                                            tokenInvalidProc();
                                        } else {
                                            // Other server codes are mapped to a readable message.
                                            // An empty code falls back to the generic network
                                            // error.
                                            String alertMsg = CommonUtil.getResultMsgResFromResultString(msgStr, getContext());
                                            Toast.makeText(getContext(), alertMsg, Toast.LENGTH_SHORT).show();
                                            ULog.e("[오류] 공지목록 통신 실패 , result : " + result + " msg : " + msgStr.toString());
                                        }
                                    } else {
                                        Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                                    }
                                    break;
                                case 2:
                                    Toast.makeText(getContext(), getString(R.string.no_data), Toast.LENGTH_SHORT).show();
                                    // The server reported no notices, so the empty view replaces
                                    // the list.
                                    mNoticeHandler.sendEmptyMessage(1);
                                    ULog.i("공지가 하나도 없다.");
                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception e) {
                            // Any parse or UI error is only logged. The finally block still closes
                            // the dialog and releases mProcessLock, so the next refresh is not
                            // blocked.
                            ULog.e("[오류] 공지사항 목록 예외 발생 : " + e.getMessage());
                        }finally {
                            // 로딩 다이얼로그 강제 종료
                            dismissLoadingDialog();
                        }
                    }
                },
                // 서버에서 받아온 값이 이상하거나 정상적이지 않은 값인 경우
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Volley failures such as a timeout, no connection or an HTTP error land
                        // here. They must also call dismissLoadingDialog, or mProcessLock stays
                        // set and refreshList never runs again.
                        say(getString(R.string.network_error));
                        Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                        dismissLoadingDialog();
                    }
                }
        ) {
            // 공지사항 목록 요청 파라미터
            @Override
            protected Map<String, String> getParams() {
                // Read when Volley builds the request body, so the current token and device
                // language are sent.
                Map<String, String> params = new HashMap<>();
                params.put("token", UserInformation.getInstance(getContext()).getToken());  // 토큰값 get
                params.put("locale", CommonUtil.getDeviceLanguage(getContext()));            //단말기 설정언어값 get
                return params;
            }
        };
        request.setRetryPolicy(mPolicy);    // 재시도 정책 설정
        mRequestQueue.add(request);         // requestQueue에 값 입력
    }

    // // 프로레스 다이얼로그 닫기 메소드
    private void dismissLoadingDialog() {
        // 로딩 다이얼로그 창이 유효한 경우에만 종료
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
        // Releasing the lock here covers every exit path, because success, server error, token
        // failure and network error all end in this method.
        mProcessLock = false;
    }

    // 현재 list값 갱신하는 메소드
    public void refreshList() {
        // Ignores refresh calls while a request is in flight, so only one request and one loading
        // dialog exist at a time.
        if (!mProcessLock) {
            mProcessLock = true;
            requestNoticeList();
            mNoticeLv.setAdapter(mAttendanceNoticeAdapter);
        }
    }

    // 토큰값읽기 실패시 프로세스 진행 메소드
    private void tokenInvalidProc() {
        say(getString(R.string.error_api_tokeninvalid));         // 토큰값 잘못받아왔다고 알리는 메세지
        // Closing the dialog before finishing the activity also releases mProcessLock.
        dismissLoadingDialog();                                 // 로딩 다이얼로그 종료
        UserInformation.getInstance(getContext()).clearData();  // userInfo에 입력된 데이터 정리하기
        Setting.getInstance(getContext()).setLastUpdateDate(null);  // 업데이트 시간 초기화
        // 강제종료시 실행되어야하는 intent action
        Intent intent = new Intent(getContext(), RegistStudActivity.class);
        // CLEAR_TASK with NEW_TASK empties the back stack, so after the data is cleared the user
        // cannot go back to screens that need a token.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        getActivity().finish();
    }

    //////////////////// SORTS ///////////////////////

    //공지사항 번호순 정렬
    private void sortNoticeListItemWithNotifyNo(ArrayList<NoticeItem> plist) {
        if (plist == null || plist.size() == 0) {
            return;
        }

        // Descending by notify_no. Non-row items compare as equal, so they keep their relative
        // order.
        Collections.sort(plist, new Comparator<NoticeItem>() {
            @Override
            public int compare(NoticeItem o1, NoticeItem o2) {
                if (o1 instanceof NoticeRowItem && o2 instanceof NoticeRowItem) {
                    NoticeRowItem rowItem1 = (NoticeRowItem) o1;
                    NoticeRowItem rowItem2 = (NoticeRowItem) o2;
                    if (rowItem1.notify_no < rowItem2.notify_no) {
                        return 1;
                    } else if (rowItem2.notify_no < rowItem1.notify_no) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
                return 0;
            }
        });
    }

    //날짜순 정렬
    private void sortNoticeListItemWithDate(ArrayList<NoticeItem> plist) {
        if (plist == null || plist.size() == 0) {
            return;
        }

        Collections.sort(plist, new Comparator<NoticeItem>() {
            @Override
            public int compare(NoticeItem o1, NoticeItem o2) {
                if (o1 instanceof NoticeRowItem && o2 instanceof NoticeRowItem) {
                    NoticeRowItem rowItem1 = (NoticeRowItem) o1;
                    NoticeRowItem rowItem2 = (NoticeRowItem) o2;
                    //Sort with date
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    try {
                        // A date that cannot be parsed throws and is caught below. That pair then
                        // compares as equal instead of aborting the sort.
                        Date date1 = dateFormat.parse(rowItem1.notify_date);
                        Date date2 = dateFormat.parse(rowItem2.notify_date);
                        if (date1.before(date2)) {
                            return 1;
                        }
                        if (date2.before(date1)) {
                            return -1;
                        }
                    } catch (Exception e) {
                        ULog.e("[오류] 공지목록 아이템 날짜순 정렬 실패 : " + e.getMessage());

                    }
                }

                // Reached for non-row items, same-day pairs and unparseable dates. Returning 0
                // leaves their order as it was.
                return 0;
            }
        });
    }
}
