/*
 * Lets the user pick a university (institution) from a list fetched from the server and register
 * it. When the view is created, it posts one request for the list, fills the shown list, sorts it
 * by name and keeps a full copy. Typing in the search box can then filter by customer_name or
 * customer_ename and later restore everything. Tapping an item writes its name into the box. The
 * register button takes the first selected item, asks for confirmation, copies its settings into
 * UniversityInformation and opens AttendanceCheckActivity. A lock flag and a non-cancelable
 * loading dialog allow only one list request at a time, and dismissLoadingDialog releases both.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.Fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elvinex.attendance.ucheckplusstud_eulji.Activity.AttendanceCheckActivity;
import com.elvinex.attendance.ucheckplusstud_eulji.Adapter.RegistUnivListAdapter;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud_eulji.R;
import com.elvinex.attendance.ucheckplusstud_eulji.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud_eulji.Util.ULog;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_UnivList.RegistUnivListItem;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_UnivList.UnivItemRegistUnivListItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 대학교(기관) 등록 프래그먼트
 */
public class RegistUnivFragment extends BaseFragment {
    /* ====================================================== UI Field ====================================================== */
    private EditText mUnivInputEt;
    private ImageView mUnivSearchBtnIv;
    private RecyclerView mUnivListLv;
    private Button mRegistUnivBtn;

    /* ===================================================== Logic Field ===================================================== */
    private RegistUnivListAdapter mUnivListAdapter;
    /**
     * List handed to the adapter at creation; the register button scans it for the selected entry,
     * and each successful reply clears and refills it.
     */
    private ArrayList<RegistUnivListItem> mRegistUnivItems;
    /**
     * Full sorted copy of the last successful reply, passed to the adapter when the search keyword
     * becomes empty; this code never filters it.
     */
    private ArrayList<RegistUnivListItem> mRegistUnivAllItems;

    /**
     * Created by setUnivList and closed by dismissLoadingDialog; null until the first request is
     * sent.
     */
    private ProgressDialog mLoadingDialog;
    /**
     * True while a list request is in flight; setUnivList sends nothing new until
     * dismissLoadingDialog clears it on reply, error or destroy.
     */
    private boolean mProcessLock;

    /**
     * Fragment 생명주기 메서드
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // BaseFragment drops a reply that comes after the fragment is gone, so its loading dialog
        // is closed here.
        dismissLoadingDialog();
        super.onDestroy();
    }

    /**
     * Fragment 레이아웃을 초기화하는 메서드
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return 초기화된 View
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the root's XML layout parameters are not resolved
        // against a container; the fragment machinery attaches the returned view.
        View v = inflater.inflate(R.layout.regist_univ_fragment, null);

        // Views are looked up first because the adapter setup and listeners below use them.
        bindEvent(v);

        mRegistUnivAllItems = new ArrayList<>();
        mRegistUnivItems = new ArrayList<>();
        // The adapter is given mRegistUnivItems itself, so the notifyDataSetChanged calls after
        // that list changes refresh what is shown.
        mUnivListAdapter = new RegistUnivListAdapter(mRegistUnivItems, getContext());
        mUnivListLv.setLayoutManager(new LinearLayoutManager(getContext()));
        mUnivListLv.setItemAnimator(new DefaultItemAnimator());
        mUnivListLv.setAdapter(mUnivListAdapter);
        mUnivListAdapter.setOnRegistUnivListEventListener(new RegistUnivListAdapter.OnRegistUnivListEventListener() {
            /** 대학 리스트 항목이 클릭 되었을때의 메서드 */
            @Override
            public void onListItemSelected(int position, int eventType, RegistUnivListItem item) {
                switch(eventType) {
                    case RegistUnivListAdapter.UNIV_ITEM_TYPE:
                        UnivItemRegistUnivListItem univItem = (UnivItemRegistUnivListItem) item;
                        // An isSelect of 0 means the tap left the item unselected, and clearing
                        // the box makes the watcher restore the full list. Otherwise the name is
                        // written in, which filters the list to entries matching that name, and
                        // the cursor moves to the end.
                        if(univItem.isSelect == 0) {
                            mUnivInputEt.setText("");
                        } else {
                            mUnivInputEt.setText(univItem.customer_name);
                            mUnivInputEt.setSelection(mUnivInputEt.getText().length());
                        }
                        break;
                }
            }
        });
        mUnivInputEt.addTextChangedListener(new TextWatcher() {
            /** 기관 검색창에 텍스트 변화가 있을때의 메서드 */
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            /** 기관 검색창에 텍스트 변화가 있을때의 메서드 */
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit, including setText calls from the item listener and
                // setUnivList, so the shown list follows the box's text.
                searchCustomerInResult(s.toString());
            }

            /** 기관 검색창에 텍스트 변화가 있을때의 메서드 */
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Called last because it clears the input box and needs both lists, which exist only from
        // this point.
        setUnivList();

        return v;
    }

    /**
     * 등록된 대학교 리스트 중 매개변수로 넣은 키워드가 포함된 항목만 나열하는 메서드
     * @param keyword 검색 키워드
     */
    private void searchCustomerInResult(String keyword) {
        // Returns early if the adapter has not been built yet, for example when the view has not
        // been created.
        if(mUnivListAdapter == null){
            return;
        }
        ArrayList<RegistUnivListItem> result = new ArrayList<>();
        // An empty or null keyword restores the full copy and passes a null keyword to the
        // adapter.
        if(TextUtils.isEmpty(keyword)) {
            mUnivListAdapter.setItems(mRegistUnivAllItems, null);
        } else {
            // Only university entries are tested; any other item type is left out of a filtered
            // result.
            for(int i = 0; i< mRegistUnivAllItems.size(); i++) {
                if(mRegistUnivAllItems.get(i) instanceof UnivItemRegistUnivListItem) {
                    UnivItemRegistUnivListItem univItem = (UnivItemRegistUnivListItem) mRegistUnivAllItems.get(i);
                    // Case-insensitive substring test on either name: keyword "Ab" matches a name
                    // "xaby" because both sides become lowercase, and "ab" occurs inside "xaby".
                    if((!TextUtils.isEmpty(univItem.customer_name) && univItem.customer_name.toLowerCase().contains(keyword.toLowerCase()))
                            || (!TextUtils.isEmpty(univItem.customer_ename) && univItem.customer_ename.toLowerCase().contains(keyword.toLowerCase()))) {
                        result.add(univItem);
                    }
                }
            }
            mUnivListAdapter.setItems(result, keyword);
        }
    }

    /**
     * 레이아웃과 이벤트를 설정하는 메서드
     * @param v
     */
    private void bindEvent(View v) {
        mUnivInputEt = v.findViewById(R.id.regist_univ_input_et);
        mUnivSearchBtnIv = v.findViewById(R.id.regist_univ_btn_iv);
        mUnivListLv = v.findViewById(R.id.regist_univ_recycler_list);
        mRegistUnivBtn = v.findViewById(R.id.regist_univ_btn);

        mUnivSearchBtnIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty box shows a message instead of filtering; otherwise this reapplies the
                // same filter that typing already triggers.
                if(TextUtils.isEmpty(mUnivInputEt.getText())) {
                    say(getString(R.string.no_system_code));
                    Toast.makeText(getContext(), getString(R.string.no_system_code), Toast.LENGTH_SHORT).show();
                } else {
                    searchCustomerInResult(mUnivInputEt.getText().toString());
                }
            }
        });

        mRegistUnivBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UnivItemRegistUnivListItem userUniv = null;
                // Picks the first university entry in list order whose isSelect is nonzero; other
                // item types are skipped before the cast.
                for(int i = 0; i< mRegistUnivItems.size(); i++) {
                    if(mRegistUnivItems.get(i).type != RegistUnivListAdapter.UNIV_ITEM_TYPE) {
                        continue;
                    }

                    UnivItemRegistUnivListItem univItem = (UnivItemRegistUnivListItem) mRegistUnivItems.get(i);
                    if(univItem.isSelect != 0) {
                        userUniv = univItem;
                        break;
                    }
                }
                if(userUniv != null) {
                    say(String.format(getString(R.string.confirm_regist_univ_tag), userUniv.customer_name));
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(getString(R.string.dialog_tag));
                    builder.setMessage(String.format(getString(R.string.confirm_regist_univ_tag), userUniv.customer_name));
                    // Copied into a final local so the anonymous dialog listeners can capture it.
                    final UnivItemRegistUnivListItem finalUserUniv = userUniv;
                    builder.setPositiveButton(getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
                        /** 확인 버튼을 눌렀을때의 클릭 이벤트 메서드 */
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            say(getString(R.string.confirm_btn));
                            registUserUniv(finalUserUniv);
                        }
                    });
                    builder.setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                        /** 취소 버튼을 눌렀을때의 클릭 이벤트 메서드 */
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            say(getString(R.string.cancel_btn));
                            // Declining reloads the list from the server, which also resets every
                            // selection and clears the search box.
                            setUnivList();
                        }
                    });
                    // Handles closing the dialog by back press or an outside touch, treated the
                    // same as the cancel button.
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        /** 취소 이벤트 메서드 */
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            say(getString(R.string.cancel_btn));
                            setUnivList();
                        }
                    });
                    // The dialog is not shown once the host activity is finishing, so no window is
                    // attached to an activity that is closing.
                    if (!getActivity().isFinishing()) {
                        builder.show();
                    }
                } else {
                    say(getString(R.string.no_univ_selected));
                    Toast.makeText(getContext(), getString(R.string.no_univ_selected), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * 대학교 등록을 하는 메서드
     * @param item 대학교 정보 객체
     */
    private void registUserUniv(UnivItemRegistUnivListItem item) {
        // The chosen entry's fields are stored on the instance returned by getInstance before the
        // next screen is started.
        UniversityInformation info = UniversityInformation.getInstance(getContext());
        info.setUniversityCode(item.customer_code);
        info.setUniversityName(item.customer_name);
        info.setUniversityUrl(item.customer_url);
        info.setUniversityEName(item.customer_ename);
        info.setUniversityMobileOpenYn(item.mobile_open_yn);
        info.setUniversityContacts(item.customer_contacts);
        info.setUseKakaoContactsYN(item.kakao_pf_yn);
        info.setUseKakaoContactsUrl(item.kakao_pf_url);
        info.setAuthcodeUseYN(item.authcode_use_yn);
        info.setFingerprintUseYN(item.fingerprint_use_yn);
        info.setHomeUrl(item.home_url);
        info.setProNativeYN(item.pro_native_yn);

        Intent intent = new Intent(getContext(), AttendanceCheckActivity.class);
        // With CLEAR_TOP and SINGLE_TOP, an AttendanceCheckActivity already in the task is reused
        // and the activities above it are removed, instead of a new one being stacked. Finishing
        // the host activity then takes this screen off the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        getActivity().finish();
    }

    /**
     * 등록된 대학교 리스트를 서버로부터 가져오는 메서드
     * @param url 호출할 Service URL
     */
    private void requestCustomerList(String url) {
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            /** 통신이 성공적이였을때 서버에서 받은 응답을 처리하는 메서드 */
            @Override
            public void onResponse(String response) {
                try {
                    // Both lists are emptied and the view refreshed before parsing, so an error
                    // reply or a parse failure leaves an empty list, not stale entries.
                    mRegistUnivAllItems.clear();
                    mRegistUnivItems.clear();
                    mUnivListAdapter.notifyDataSetChanged();

                    JSONObject responseObj = new JSONObject(response);
                    // The result code picks the branch: 0 and 2 carry error text in value, and 1
                    // carries the array. A missing result field reads as 0. Any other code only
                    // reaches the finally block.
                    switch(responseObj.optInt("result")) {
                        case 0:
                            String errorMsg = responseObj.optString("value");
                            // optString gives an empty string when value is absent, so that case
                            // falls back to the generic network error text.
                            if(!TextUtils.isEmpty(errorMsg)) {
                                errorMsg = CommonUtil.getResultMsgResFromResultString(errorMsg, getContext());
                                say(errorMsg);
                                Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                            } else {
                                say(getString(R.string.network_error));
                                Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case 1:
                            JSONArray univArr = responseObj.optJSONArray("value");
                            if(univArr != null) {
                                // Each element is read with optJSONObject, and optString turns a
                                // missing field into an empty string. Any exception thrown here
                                // jumps to the catch below, which skips the sort, the copy and the
                                // refresh.
                                for(int i = 0; i< univArr.length(); i++) {
                                    UnivItemRegistUnivListItem univItem = new UnivItemRegistUnivListItem();
                                    univItem.type = RegistUnivListAdapter.UNIV_ITEM_TYPE;
                                    univItem.customer_code = univArr.optJSONObject(i).optString("customer_code");
                                    univItem.customer_name = univArr.optJSONObject(i).optString("customer_name");
                                    univItem.customer_url = univArr.optJSONObject(i).optString("customer_url");
                                    univItem.customer_ename = univArr.optJSONObject(i).optString("customer_ename");
                                    univItem.mobile_open_yn = univArr.optJSONObject(i).optString("mobile_open_yn");
                                    univItem.customer_contacts = univArr.optJSONObject(i).optString("customer_contacts");
                                    univItem.kakao_pf_yn = univArr.optJSONObject(i).optString("kakao_pf_yn");
                                    univItem.kakao_pf_url = univArr.optJSONObject(i).optString("kakao_pf_url");
                                    univItem.fingerprint_use_yn = univArr.optJSONObject(i).optString("fingerprint_use_yn");
                                    univItem.authcode_use_yn = univArr.optJSONObject(i).optString("authcode_use_yn");
                                    univItem.home_url = univArr.optJSONObject(i).optString("home_url");
                                    univItem.pro_native_yn = univArr.optJSONObject(i).optString("pro_native_yn");

                                    mRegistUnivItems.add(univItem);
                                }
                                // Sorting comes before the copy so the full list and the shown
                                // list share one order.
                                sortUnivListItemWithWord();
                                mRegistUnivAllItems.addAll(mRegistUnivItems);
                                mUnivListAdapter.notifyDataSetChanged();
                            } else {
                                say(getString(R.string.no_data));
                                Toast.makeText(getContext(), getString(R.string.no_data), Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case 2:
                            errorMsg = responseObj.optString("value");
                            errorMsg = CommonUtil.getResultMsgResFromResultString(errorMsg, getContext());
                            say(errorMsg);
                            Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                            break;
                    }
                } catch (Exception e) {
                    say(getString(R.string.network_error));
                    e.printStackTrace();
                } finally {
                    // Closes the dialog and releases the lock whichever branch ran or threw.
                    dismissLoadingDialog();
                }
            }
        }, new Response.ErrorListener() {
            /** 통신에 실패했을때 처리하는 메서드 */
            @Override
            public void onErrorResponse(VolleyError error) {
                say(getString(R.string.network_error));
                Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                dismissLoadingDialog();
            }
        }) {
            /** 서버에 요청할 파라미터 목록을 설정하는 메서드 */
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // These are sent as POST form fields alongside the device language.
                params.put("is_dev_yn", "N");
                params.put("locale", CommonUtil.getDeviceLanguage(getContext()));
                return params;
            }

            /** 기본 요청 헤더를 그대로 사용하는 메서드 */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return super.getHeaders();
            }
        };
        // The retry policy and the request queue are fields inherited from BaseFragment.
        request.setRetryPolicy(mPolicy);
        mRequestQueue.add(request);
    }

    /**
     * 로딩 다이얼로그를 닫고 프로세스 락을 해제하는 메서드
     */
    private void dismissLoadingDialog() {
        // The isShowing check makes repeated calls harmless; the lock is cleared even when no
        // dialog was ever created.
        if(mLoadingDialog != null && mLoadingDialog.isShowing()){
            mLoadingDialog.dismiss();
        }
        mProcessLock = false;
    }

    /**
     * 대학 목록을 요청하는 메서드
     */
    public void setUnivList() {
        // Selections are reset first, even when the lock below blocks a new request.
        for(RegistUnivListItem univItem : mRegistUnivItems){
            if(univItem instanceof UnivItemRegistUnivListItem){
                UnivItemRegistUnivListItem item = (UnivItemRegistUnivListItem) univItem;
                item.isSelect = 0;
            }
        }

        if(!mProcessLock) {
            mProcessLock = true;
            // Clearing the box fires the watcher, which swaps in the full list until the new reply
            // replaces it.
            mUnivInputEt.setText("");
            mLoadingDialog = ProgressDialog.show(getContext(), getString(R.string.searching), getString(R.string.waiting));
            // Non-cancelable, so the user cannot act on the list until the reply or the error
            // handler closes it.
            mLoadingDialog.setCancelable(false);
            requestCustomerList("https://api-host.example/api/ucheck/customer/list.do");
        }
    }

    /**
     * 대학교 명을 기준으로 정렬하는 메서드
     */
    private void sortUnivListItemWithWord() {
        if(mRegistUnivItems != null && mRegistUnivItems.size() != 0){
            // Collections.sort is stable, so entries that compare equal keep their reply order.
            Collections.sort(mRegistUnivItems, new Comparator<RegistUnivListItem>() {
                @Override
                public int compare(RegistUnivListItem o1, RegistUnivListItem o2) {
                    try {
                        if(o1 instanceof UnivItemRegistUnivListItem && o2 instanceof UnivItemRegistUnivListItem){
                            UnivItemRegistUnivListItem univ1 = (UnivItemRegistUnivListItem)o1;
                            UnivItemRegistUnivListItem univ2 = (UnivItemRegistUnivListItem)o2;

                            // String.compareTo orders by UTF-16 code units and is case-sensitive:
                            // "B" (66) sorts before "a" (97).
                            return univ1.customer_name.compareTo(univ2.customer_name);
                        }
                    } catch (Exception e) {
                        ULog.e("sortUnivListItemWithWord compare failed : " + e.getMessage());
                    }
                    // A pair that is not two university entries, or whose comparison threw, counts
                    // as equal.
                    return 0;
                }
            });
        }
    }
}
