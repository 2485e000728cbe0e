/*
 * Shows lectures from the local lecture database in a list. Tapping one flips a ViewFlipper to an
 * answer panel, where a round number is picked in a ViewPager and one of nine answer buttons is
 * pressed. bindEvent wires the views and adapters, then setList fills the list and scrolls to the
 * lecture that ends soonest after now. An answer press asks for confirmation, and
 * requestClickerAnswer then posts the selected lecture, round and answer to the university server
 * and reports the reply. The selected lecture, the single selected round item and mProcessLock are
 * shared state, and dismissLoadingDialog closes whichever progress dialog is open and releases the
 * lock.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.Fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elvinex.attendance.ucheckplusstud_eulji.Activity.RegistStudActivity;
import com.elvinex.attendance.ucheckplusstud_eulji.Adapter.ClickerViewPagerAdapter;
import com.elvinex.attendance.ucheckplusstud_eulji.Adapter.SelectLectureListAdapter;
import com.elvinex.attendance.ucheckplusstud_eulji.DB.LectureSQLiteHelper;
import com.elvinex.attendance.ucheckplusstud_eulji.Etc.SimpleDividerItemDecoration;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.Setting;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud_eulji.R;
import com.elvinex.attendance.ucheckplusstud_eulji.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud_eulji.Util.ULog;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_Clicker.ClickerCountItem;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_LectureSelectList.LectureListItem;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_LectureSelectList.SelectedLectureListItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Hosts both screens of the ViewFlipper: the lecture list first and the answer panel next.
 * mIsFlipped tracks which one is showing so the host can be told through the listener.
 */
public class ClickerFragment extends BaseFragment {


    /**
     * Tells the host whether the answer panel (true) or the lecture list (false) is showing. It is
     * called after showNext when a lecture is selected and after showPrevious in
     * restoreViewFilpper.
     */
    public interface OnViewFlipperStateListener {
        void OnFlipStateChange(boolean isFlipped);
    }

    /**
     * Created in onCreateView and closed and nulled in onDestroyView, so setList can only run
     * while the view exists.
     */
    private LectureSQLiteHelper mLectureDB;


    /**
     * Maps each answer button's view id to its Button. SparseArray keeps the keys in ascending
     * order, and an id's position among them becomes the answer number.
     */
    private final SparseArray<Button> mAnswerButtonArray = new SparseArray<>();

    private RecyclerView mClickerLv;
    private RelativeLayout mClickerEmptyRL;
    /**
     * Backing list shared with the list adapter. setList clears and refills it in place and then
     * notifies the adapter, so the reference must not be replaced.
     */
    private ArrayList<LectureListItem> mClickerListItemArr;
    /**
     * Round items shown by the pager. Only one has isSelected set, round 1 at first, and its count
     * is sent as the order parameter.
     */
    private ArrayList<ClickerCountItem> mClickerPageItemArr;
    private SelectLectureListAdapter mClickerListAdapter;
    private ClickerViewPagerAdapter mClickerViewPagerAdapter;

    private LinearLayout mClickerSelectLL;
    private ViewPager mClickerViewPager;
    private ViewFlipper mViewFlipper;
    /**
     * True while the answer panel is shown, false while the lecture list is shown.
     */
    private boolean mIsFlipped;
    private ProgressDialog mLoadingDialog;

    // 선택한 강의 정보
    private SelectedLectureListItem mCurrentSelectedLectureClickerListItem;

    /**
     * Id of the last pressed answer button; the click listener treats 0 as no button.
     */
    private int mCurrentAnswerButtonId = 0;

    /**
     * May be null, so every call site checks it before calling.
     */
    private OnViewFlipperStateListener mListener;

    // 리스트 새로고침 중복 실행 방지
    private boolean mProcessLock;

    public void setOnViewFlipperStateListener(OnViewFlipperStateListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The database version comes from a string resource parsed as an int, so that resource
        // must hold digits only. A new helper is built for each view and closed in onDestroyView.
        mLectureDB = new LectureSQLiteHelper(getContext(), "lecture.sqlite", null,
                Integer.parseInt(getString(R.string.db_version)));
        View view = inflater.inflate(R.layout.clicker_fragment, null);

        // bindEvent ends by loading the list, so the database helper above must exist before this
        // call.
        bindEvent(view);

        return view;
    }

    private void bindEvent(View view) {
        // The list and adapter are created before the views are looked up, and the adapter keeps
        // this same list object, which setList later fills.
        mClickerListItemArr = new ArrayList<>();
        mClickerListAdapter = new SelectLectureListAdapter(getContext(), mClickerListItemArr);

        mViewFlipper = view.findViewById(R.id.clicker_viewflipper);
        mClickerLv = view.findViewById(R.id.clicker_lv);
        mClickerSelectLL = view.findViewById(R.id.clicker_select_ll);
        mClickerEmptyRL = view.findViewById(R.id.clicker_no_lecture_rl);

        mClickerViewPager = view.findViewById(R.id.clicker_vp);

        mClickerPageItemArr = new ArrayList<>();
        // The round items must exist before the pager adapter below is built from them.
        generateClickerPagerItemList();

        mClickerViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Navigation is hidden while the user drags a page and shown again once the pager
                // is idle; the settling state leaves it as it was. The adapter field is assigned
                // below, before any scroll can happen.
                switch (state) {
                    case ViewPager.SCROLL_STATE_IDLE: // 가만히 있을 때
                        mClickerViewPagerAdapter.showNavigationItem(true);
                        break;
                    case ViewPager.SCROLL_STATE_DRAGGING: // 드래그할 때
                        mClickerViewPagerAdapter.showNavigationItem(false);
                        break;
                    default:
                        break;
                }
            }
        });
        // 뷰페이저 설정
        mClickerViewPagerAdapter = new ClickerViewPagerAdapter(getContext(), mClickerPageItemArr);
        mClickerViewPagerAdapter
                .setOnCountEventListener(
                        new ClickerViewPagerAdapter.OnCountEventListener() {
                            @Override
                            public void onCountClicked(ClickerCountItem item, int index, int itemIndex) {
                                ULog.e("아이템 기존선택상태 : " + item.isSelected + " 현재 페이저 페이지 : " + index + " 아이템 인덱스 : " + itemIndex);

                                // Keeps a single selection: only itemIndex ends up selected, so
                                // tapping round 3 clears round 1 whatever was chosen before.
                                // itemIndex counts items across all pages, not the pager page.
                                for (int i = 0; i < mClickerPageItemArr.size(); i++) {
                                    if (i == itemIndex) {
                                        mClickerPageItemArr.get(i).isSelected = true;
                                    } else {
                                        mClickerPageItemArr.get(i).isSelected = false;
                                    }
                                }

                                // Redraws the pager so the new selection is visible.
                                mClickerViewPagerAdapter.notifyDataSetChanged();
                            }

                            @Override
                            public void onLeftArrowClicked() {
                                int currentPosition = mClickerViewPager.getCurrentItem();
                                // Stops at the first page, so a left tap at position 0 does
                                // nothing.
                                if (currentPosition > 0) {
                                    int leftPosition = currentPosition - 1;
                                    ULog.e("현재 포지션 : " + currentPosition + " 왼쪽 이동되는 포지션 : " + leftPosition);
                                    mClickerViewPager.setCurrentItem(leftPosition, true);
                                }
                            }

                            @Override
                            public void onRightArrowClicked() {
                                int currentPosition = mClickerViewPager.getCurrentItem();
                                // Stops at the last page: with a page count of 3, positions 0 and
                                // 1 move right and position 2 stays.
                                if (currentPosition < (mClickerViewPagerAdapter.getPageCount()) - 1) {
                                    int rightPosition = currentPosition + 1;
                                    ULog.e("현재 포지션 : " + currentPosition + " 오른쪽 이동되는 포지션 : " + rightPosition);
                                    mClickerViewPager.setCurrentItem(rightPosition, true);
                                }
                            }
                        });

        mClickerViewPager.setAdapter(mClickerViewPagerAdapter);


        mClickerLv.addItemDecoration(new SimpleDividerItemDecoration(getContext()));
        mClickerLv.setLayoutManager(new LinearLayoutManager(getContext()));
        mClickerLv.setItemAnimator(new DefaultItemAnimator());

        mClickerLv.setAdapter(mClickerListAdapter);

        mClickerListAdapter
                .setOnClickerListEventListener(
                        new SelectLectureListAdapter.OnClickerListEventListener() {
                            @Override
                            public void onListItemSelected(int position, int type, LectureListItem item) {

                                if (item != null) {
                                    // Only SelectedLectureListItem entries open the answer panel;
                                    // null and other item types are ignored. The stored item later
                                    // supplies lno and cno to the request.
                                    if (item instanceof SelectedLectureListItem) {
                                        mCurrentSelectedLectureClickerListItem = (SelectedLectureListItem) item;

                                        // The push animations are set before showNext so the
                                        // switch to the answer panel is animated.
                                        mViewFlipper.setInAnimation(
                                                AnimationUtils.loadAnimation(getContext(),R.anim.in_view_push));

                                        mViewFlipper.setOutAnimation(
                                                AnimationUtils.loadAnimation(getContext(),R.anim.out_view_push));

                                        mViewFlipper.showNext();
                                        mIsFlipped = true;

                                        // The host learns of the flip only after the flipper has
                                        // moved and the flag is set.
                                        if (mListener != null) mListener.OnFlipStateChange(mIsFlipped);
                                    }
                                }

                            }
                        });

        // Cleared first because bindEvent runs on each onCreateView, and buttons from an earlier
        // view would otherwise stay mapped.
        mAnswerButtonArray.clear();
        // All nine buttons share one click listener and are keyed by their own ids. answerNum
        // comes from the key position, so a button missing from the map falls into the
        // not-registered branch.
        Button btn1 = mClickerSelectLL.findViewById(R.id.answer1Button);
        btn1.setOnClickListener(mAnswerButtonClickListener);
        mAnswerButtonArray.put(R.id.answer1Button, btn1);

        Button btn2 = mClickerSelectLL.findViewById(R.id.answer2Button);
        btn2.setOnClickListener(mAnswerButtonClickListener);
        mAnswerButtonArray.put(R.id.answer2Button, btn2);

        Button btn3 = mClickerSelectLL.findViewById(R.id.answer3Button);
        btn3.setOnClickListener(mAnswerButtonClickListener);
        mAnswerButtonArray.put(R.id.answer3Button, btn3);

        Button btn4 = mClickerSelectLL.findViewById(R.id.answer4Button);
        btn4.setOnClickListener(mAnswerButtonClickListener);
        mAnswerButtonArray.put(R.id.answer4Button, btn4);

        Button btn5 = mClickerSelectLL.findViewById(R.id.answer5Button);
        btn5.setOnClickListener(mAnswerButtonClickListener);
        mAnswerButtonArray.put(R.id.answer5Button, btn5);

        Button btn6 = mClickerSelectLL.findViewById(R.id.answer6Button);
        btn6.setOnClickListener(mAnswerButtonClickListener);
        mAnswerButtonArray.put(R.id.answer6Button, btn6);

        Button btn7 = mClickerSelectLL.findViewById(R.id.answer7Button);
        btn7.setOnClickListener(mAnswerButtonClickListener);
        mAnswerButtonArray.put(R.id.answer7Button, btn7);

        Button btn8 = mClickerSelectLL.findViewById(R.id.answer8Button);
        btn8.setOnClickListener(mAnswerButtonClickListener);
        mAnswerButtonArray.put(R.id.answer8Button, btn8);

        Button btn9 = mClickerSelectLL.findViewById(R.id.answer9Button);
        btn9.setOnClickListener(mAnswerButtonClickListener);
        mAnswerButtonArray.put(R.id.answer9Button, btn9);

        // Fills the list now that the adapter and layout manager are attached.
        setList();
    }

    /**
     * Builds one item per round, with counts 1 to MAX_PAGER_ITEM_COUNT and only the first
     * selected, so a fresh screen defaults to round 1.
     */
    private void generateClickerPagerItemList() {
        mClickerPageItemArr.clear();
        for (int i = 0; i < ClickerViewPagerAdapter.MAX_PAGER_ITEM_COUNT; i++) {
            ClickerCountItem item = new ClickerCountItem();
            item.count = (i + 1);
            if (i == 0) item.isSelected = true;
            else item.isSelected = false;
            mClickerPageItemArr.add(item);
        }
    }

    /**
     * Scans every item and keeps the last selected one; under the single-selection rule from
     * onCountClicked, that is the only one. Returns null when nothing is selected.
     */
    private ClickerCountItem getSelectedClickerCountItem() {
        ClickerCountItem selectedItem = null;
        for (int i = 0; i < mClickerPageItemArr.size(); i++) {
            if (mClickerPageItemArr.get(i).isSelected) {
                selectedItem = mClickerPageItemArr.get(i);
            }
        }
        return selectedItem;
    }

    private View.OnClickListener mAnswerButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mCurrentAnswerButtonId = v.getId();

            if (mCurrentAnswerButtonId != 0) {

                // turn is the selected round number and answerNum the 0-based key position. Both
                // are final so the dialog callbacks can capture them.
                final int turn = getSelectedClickerCountItem().count;
                // For the lowest of the nine ids, indexOfKey gives 0 and the message and request
                // use answer 1. An id not in the map gives a negative value and goes to the else
                // branch.
                final int answerNum = mAnswerButtonArray.indexOfKey(mCurrentAnswerButtonId);

                if (answerNum > -1) {

                    // The same text is passed to say and used as the dialog message. For turn 2
                    // and position 4 it is 2, then the trial string, then the send_answer format
                    // filled with 5.
                    say(Integer.toString(turn) + getString(R.string.trial)
                            + " " + String.format(getString(R.string.send_answer), Integer.toString(answerNum + 1)));

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(Integer.toString(turn) + getString(R.string.trial)
                            + " " + String.format(getString(R.string.send_answer), Integer.toString(answerNum + 1)));

                    // Only Yes sends the answer. The URL joins the university base URL from
                    // UniversityInformation with the clicker save path.
                    builder.setPositiveButton(getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                    say(getString(R.string.yes));

                                    // 선택한 강의의 clicker 순서, 선택한 답을 보낸다.
                                    String URL = UniversityInformation.getInstance(getContext()).getUniversityUrl() + "/sacApp2/clickerSave.do";

                                    requestClickerAnswer(URL, turn, answerNum);
                                }
                            });

                    // No only closes the dialog; nothing is sent.
                    builder.setNegativeButton(getString(R.string.no),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                    say(getString(R.string.no));

                                    dialogInterface.dismiss();

                                }
                            });

                    // Because the dialog is cancelable, back or an outside tap ends here, and this
                    // also sends nothing.
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            say(getString(R.string.cancel_btn));
                        }
                    });

                    builder.setCancelable(true);

                    // Skipped while the activity is finishing, so no dialog is opened over a
                    // closing screen.
                    if (!getActivity().isFinishing()) {
                        builder.show();
                    }
                } else { // 등록된 답 버튼이 아닐 경우
                    say(getString(R.string.no_turn_and_no_answer));
                    Toast.makeText(getContext(), getString(R.string.no_turn_and_no_answer), Toast.LENGTH_SHORT).show();
                }
            } else { // 선택한 답 버튼 ID가 없을 경우
                say(getString(R.string.no_answer));
                Toast.makeText(getContext(), getString(R.string.no_answer), Toast.LENGTH_SHORT).show();
            }

        }
    };


    /**
     * Shows a progress dialog, then queues a POST on the inherited request queue with the
     * inherited retry policy. Both the success and error paths end in dismissLoadingDialog, which
     * closes the dialog and clears mProcessLock.
     */
    private void requestClickerAnswer(String url, final int turn, final int answerNum) {
        mLoadingDialog = ProgressDialog.show(getContext(),
                getString(R.string.sending),
                getString(R.string.send_answer_progress) + "\n" + getString(R.string.waiting));

        StringRequest request =
                new StringRequest(Request.Method.POST, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    ULog.i("responseClickerAnswer : " + response.toString());
                                    JSONObject jo = new JSONObject(response);

                                    // optInt yields 0 when result is missing or not a number, so
                                    // such a reply takes the error branch. Any value outside 0 to
                                    // 2 does nothing here, though finally still closes the dialog.
                                    int result = jo.optInt("result");

                                    switch (result) {
                                        case 1: // 성공
                                            // A non-empty value is the server's own message and is
                                            // shown as is; otherwise the stock success text is
                                            // used.
                                            String answerResult = jo.optString("value");

                                            if (!TextUtils.isEmpty(answerResult)) {
                                                say(answerResult);
                                                Toast.makeText(getContext(), answerResult, Toast.LENGTH_SHORT).show();
                                            } else {
                                                say(getString(R.string.send_answer_task_success));
                                                Toast.makeText(getContext(), getString(R.string.send_answer_task_success), Toast.LENGTH_SHORT).show();
                                            }
                                            break;

                                        case 2: // 실패
                                            say(getString(R.string.send_answer_task_failed));
                                            Toast.makeText(getContext(), getString(R.string.send_answer_task_failed), Toast.LENGTH_SHORT).show();
                                            break;

                                        case 0: // 오류

                                            // On error, value holds a result code that CommonUtil
                                            // maps to a message, and that message is toasted
                                            // first.
                                            String error_code = jo.optString("value");
                                            if (!TextUtils.isEmpty(error_code)) {

                                                Toast.makeText(getContext(), CommonUtil.getResultMsgResFromResultString(error_code, getContext()), Toast.LENGTH_SHORT).show();

                                                // Token 만료 및 폰 번호가 틀린 경우엔 회원 가입 화면으로 이동
                                                if ("error.api.tokeninvalid".equalsIgnoreCase(error_code) || "error.api.incorrect_phone".equalsIgnoreCase(error_code)) {
                                                    // An invalid token or a wrong phone number clears
                                                    // the stored user and moves the app to registration.
                                                    // Other codes are only reported and logged.
                                                    tokenInvalidProc();
                                                } else {
                                                    String errorMessage = CommonUtil.getResultMsgResFromResultString(error_code, getContext());
                                                    say(errorMessage);
                                                    ULog.e("[오류] 클리커 전송 오류 : " + error_code);
                                                }
                                            } else {
                                                // An error reply with no code falls back to the
                                                // stock failure message.
                                                ULog.e("[오류] 클리커 전송 실패 : " + jo.toString());
                                                say(getString(R.string.send_answer_task_failed));
                                                Toast.makeText(getContext(), getString(R.string.send_answer_task_failed), Toast.LENGTH_SHORT).show();
                                            }
                                            break;

                                        default:
                                            break;
                                    }

                                } catch (Exception e) {
                                    // A reply that is not valid JSON throws here and is told as a
                                    // failed send; the finally block still closes the dialog.
                                    e.printStackTrace();
                                    say(getString(R.string.send_answer_task_failed));
                                    Toast.makeText(getContext(), getString(R.string.send_answer_task_failed), Toast.LENGTH_SHORT).show();
                                } finally {
                                    dismissLoadingDialog();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {

                                // 서버 오류
                                say(getString(R.string.network_error));
                                Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                                // This path has no finally block, so the dialog is closed here.
                                dismissLoadingDialog();
                            }
                        }) {
                    // Volley builds the form fields when it sends the request, so they read the
                    // lecture selected at that moment. number is answerNum + 1, which makes the
                    // first key position answer 1.
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("lno", String.valueOf(mCurrentSelectedLectureClickerListItem.lecture_no));
                        params.put("token", UserInformation.getInstance(getContext()).getToken());
                        params.put("cno", String.valueOf(mCurrentSelectedLectureClickerListItem.class_no));
                        params.put("order", String.valueOf(turn));
                        params.put("number", String.valueOf(answerNum + 1));
                        params.put("locale", CommonUtil.getDeviceLanguage(getContext()));

                        return params;
                    }

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        return super.getHeaders();
                    }
                };

        // mPolicy and mRequestQueue are inherited from BaseFragment.
        request.setRetryPolicy(mPolicy);
        mRequestQueue.add(request);

    }

    /**
     * Runs on the calling thread. It shows a progress dialog, loads rows through
     * selectClickerPopQuizLectureDataInArrayList, shows either the empty notice or the list, and
     * finally closes the dialog and releases mProcessLock.
     */
    private void setList() {
        mLoadingDialog = ProgressDialog.show(getContext(),
                getString(R.string.searching),
                getString(R.string.waiting));

        mClickerListItemArr.clear();

        // DB 에서 리스트를 불러 온다.
        SQLiteDatabase db = mLectureDB.getReadableDatabase();
        // The updated-today flag is read before the query and passed to it as its second argument.
        boolean isUpdate = CommonUtil.getIsUpdatedInToday(getContext());

        // 리스트를 받아오자
        ArrayList<LectureListItem> listItems =
                mLectureDB.selectClickerPopQuizLectureDataInArrayList(db, isUpdate);

        // The database is closed right after the query, once listItems has been built.
        db.close();

        // An empty result shows the no-lecture layout and leaves the adapter's list cleared from
        // above.
        if (listItems.size() == 0) {
            mClickerEmptyRL.setVisibility(View.VISIBLE);
            mClickerLv.setVisibility(View.GONE);
        } else {
            mClickerLv.setVisibility(View.VISIBLE);
            mClickerEmptyRL.setVisibility(View.GONE);
            mClickerListItemArr.addAll(listItems);
            mClickerListAdapter.notifyDataSetChanged();
            LinearLayoutManager layoutManager = (LinearLayoutManager) mClickerLv.getLayoutManager();
            // Scrolls so the lecture that ends soonest after now sits at the top.
            layoutManager.scrollToPositionWithOffset(calcNearListPosition(), 0);
        }

        dismissLoadingDialog();
    }

    /**
     * Returns the index of the lecture whose end time today is the nearest one still ahead of now,
     * with seconds ignored. For example, at 13:05 with entries ending 14:30 at index 2 and 13:50
     * at index 5, the gaps are 85 and 45 minutes, so 5 is returned. Ended entries, other item
     * types and unparsable times are skipped. If nothing qualifies, or the list is empty, the
     * result is 0.
     */
    private int calcNearListPosition()
    {
        int resultPosition = 0;

        if(mClickerListItemArr != null && mClickerListItemArr.size() > 0){
            Calendar currentCal = Calendar.getInstance();
            currentCal.setTime(new Date());
            currentCal.set(Calendar.SECOND, 0);
            Date currentTime = new Date(currentCal.getTimeInMillis());

            // Starts at the largest long so the first upcoming end time always wins the
            // comparison.
            long nearTimedifference = Long.MAX_VALUE;
            for(int i=0; i<mClickerListItemArr.size(); i++){

                if(mClickerListItemArr.get(i) instanceof SelectedLectureListItem) {

                    SelectedLectureListItem lectureDTO = (SelectedLectureListItem) mClickerListItemArr.get(i);

                    if(!TextUtils.isEmpty(lectureDTO.end_time) && lectureDTO.end_time.split(":").length > 1) {

                        // end_time is read as "hour:minute", and anything after a second colon is
                        // ignored, so "14:30:00" gives 14 and 30. An end time without the colon is
                        // skipped.
                        String hour = lectureDTO.end_time.split(":")[0];
                        String minute = lectureDTO.end_time.split(":")[1];

                        // Parts that are not plain digits skip the entry instead of making
                        // parseInt throw.
                        if(TextUtils.isEmpty(hour) || !TextUtils.isDigitsOnly(hour)) continue;
                        if(TextUtils.isEmpty(minute) || !TextUtils.isDigitsOnly(minute)) continue;

                        // The end time is placed on today's date with seconds zeroed, the same way
                        // the current time was built.
                        Calendar endCal = Calendar.getInstance();
                        endCal.setTime(new Date());
                        int hourOfDay = Integer.parseInt(lectureDTO.end_time.split(":")[0]);
                        endCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        endCal.set(Calendar.MINUTE, Integer.parseInt(lectureDTO.end_time.split(":")[1]));
                        endCal.set(Calendar.SECOND, 0);
                        Date endTime = new Date(endCal.getTimeInMillis());

                        // An end time equal to now is not counted, since before is strict.
                        if(currentTime.before(endTime))
                        {
                            long difference = endTime.getTime() - currentTime.getTime();

                            // Strict less-than keeps the earlier index when two entries end at the
                            // same time.
                            if(difference < nearTimedifference)
                            {
                                nearTimedifference = difference;
                                resultPosition = i;
                            }
                        }

                    }
                }
            }
        }

        return resultPosition;
    }

    /**
     * Handles an expired token or a wrong phone number. It closes any progress dialog, clears
     * stored user data and the last update date, then starts the registration screen in a new task
     * that clears the back stack and finishes this activity.
     */
    private void tokenInvalidProc() {

        say(getString(R.string.error_api_tokeninvalid));

        dismissLoadingDialog();

        UserInformation.getInstance(getContext()).clearData();

        Setting.getInstance(getContext()).setLastUpdateDate(null);

        Intent changeView = new Intent(getContext(), RegistStudActivity.class);

        changeView.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(changeView);
        getActivity().finish();
    }

    /**
     * Does nothing to the dialog when none exists or it is already closed. It always clears
     * mProcessLock, so every path that ends a load or send must come through here.
     */
    private void dismissLoadingDialog() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }

        mProcessLock = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The helper is closed together with the view; a later onCreateView builds a new one.
        if (mLectureDB != null) {
            mLectureDB.close();
            mLectureDB = null;
        }
    }

    /**
     * Lets the host check whether the answer panel is currently showing.
     */
    public boolean getIsFlipped() {
        return mIsFlipped;
    }

    // 리스트뷰 화면으로 전환
    public void restoreViewFilpper() {
        // Does nothing when the list is already showing, so a second call never steps the flipper
        // past the list.
        if (mIsFlipped) {
            mViewFlipper.showPrevious();
            mIsFlipped = false;
            if (mListener != null) mListener.OnFlipStateChange(mIsFlipped);
        }
    }

    /**
     * Reloads the list unless a load is already underway. The lock is set here and released by
     * dismissLoadingDialog at the end of setList.
     */
    public void refreshList() {

        if(!mProcessLock) {
            mProcessLock = true;
            setList();
        }
    }
}
