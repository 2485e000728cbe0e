/*
 * Shows the student's lectures from the local lecture.sqlite database in an expanding list, and
 * handles the attendance requests the list adapter reports. setList loads the rows, builds the
 * adapter, switches between the list and an empty placeholder, and scrolls to the lecture that
 * ends soonest after now. A button press in the adapter opens a checking or auth-code dialog of
 * the matching kind; when that dialog reports a finished process, setChangeAttendBtnState writes
 * the new state into the matching list item and into the database. The item list and the lazily
 * made database helper are shared by these steps, and onCreateView must bind the views before
 * setList runs. Spoken feedback goes through the inherited say method.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.Fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.elvinex.attendance.ucheckplusstud_eulji.Adapter.AttendanceLectureListAdapter;
import com.elvinex.attendance.ucheckplusstud_eulji.DB.LectureSQLiteHelper;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud_eulji.R;
import com.elvinex.attendance.ucheckplusstud_eulji.Util.ULog;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_LectureList.AttendanceLectureItem;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_LectureList.LectureItem;
import com.elvinex.attendance.ucheckplusstud_eulji.View.AttendDialog.AttendanceCheckingDialog;
import com.elvinex.attendance.ucheckplusstud_eulji.View.AttendDialog.AuthCodeCheckingDialog;
import com.elvinex.attendance.ucheckplusstud_eulji.View.ExpandingListView.ExpandingListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class AttendanceCheckFragment extends BaseFragment {
    /**
     * Made on first use by setList or setChangeAttendBtnState, then closed and set to null in
     * onDestroyView, so a recreated view always gets a fresh helper.
     */
    private LectureSQLiteHelper mLectureDB;
    private AttendanceLectureListAdapter mAttendanceLectureListAdapter;

    /**
     * Replaced as a whole on each setList call; the same list object is handed to the adapter
     * constructor, and setChangeAttendBtnState changes its items in place before asking the
     * adapter to redraw.
     */
    private ArrayList<LectureItem> mAttendanceLectureListItemArr;

    private ExpandingListView mAttendanceLectureLv;
    private RelativeLayout mNoLectureRL;

    public AttendanceCheckFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout parameters are not resolved against
        // container. The views are bound at once because setList and the adapter setup need them.
        View view = inflater.inflate(R.layout.attendance_check_fragment, null);
        bindEvent(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulling the field after close matters: both places that use the helper test for null to
        // decide whether to build a new one.
        if (mLectureDB != null) {
            mLectureDB.close();
            mLectureDB = null;
        }
    }

    /**
     * Only looks up the two views; the click handling is wired later, when setList builds the
     * adapter.
     */
    private void bindEvent(View _v) {
        mAttendanceLectureLv = _v.findViewById(R.id.attendance_check_list);
        mNoLectureRL = _v.findViewById(R.id.attendance_no_lecture_rl);
    }

    /**
     * Loads the lecture list from lecture.sqlite and switches between the list and the empty
     * placeholder. It must run after onCreateView, because it uses the views bound there. The
     * helper kept in mLectureDB is made once for the view and closed in onDestroyView.
     */
    public void setList(boolean _isNewUnivVersion) { //새버전 on off 여부.
        if (mLectureDB == null) {
            // The schema version comes from a string resource; a value that is not a whole number
            // throws NumberFormatException here, outside the try below.
            mLectureDB = new LectureSQLiteHelper(getContext(), "lecture.sqlite", null, Integer.parseInt(getString(R.string.db_version)));
        }
        try {
            // The database handle is closed right after the query, while the helper is kept for
            // later reads and writes.
            SQLiteDatabase db = mLectureDB.getReadableDatabase();
            mAttendanceLectureListItemArr = mLectureDB.selectLectureList(db, _isNewUnivVersion);
            db.close();

            // The adapter is rebuilt on every call, before the size check, so the list view holds
            // a current adapter even when the placeholder is the one shown.
            initAttendanceLectureListAdapter();

            // An empty result hides the list and shows the placeholder; any other size does the
            // reverse.
            if (mAttendanceLectureListItemArr.size() == 0) {
                mAttendanceLectureLv.setVisibility(View.GONE);
                mNoLectureRL.setVisibility(View.VISIBLE);
            } else {
                mAttendanceLectureLv.setVisibility(View.VISIBLE);
                mNoLectureRL.setVisibility(View.GONE);

                // Must come after setAdapter in initAttendanceLectureListAdapter, since the
                // position refers to rows of the new adapter.
                mAttendanceLectureLv.setSelection(calcNearListPosition());
            }
        } catch (Exception e) {
            // The database the failed read left open is closed with the helper.
            mLectureDB.close();
        }
    }

    /**
     * Returns 0 while the list view is not bound; otherwise the size of the list last loaded by
     * setList.
     */
    public int getLectureCount() {
        if (mAttendanceLectureLv != null) {
            return mAttendanceLectureListItemArr.size();
        }
        return 0;
    }

    private void setChangeAttendBtnState(int lecture_no, int _attendRequestType, int stateCd, int class_no, int cur_week) {
        // When the user flag is "N" (any case), nothing is updated: neither the shown items nor
        // the database.
        if (UserInformation.getInstance(getContext()).getNewUnivVersionUserYN().equalsIgnoreCase("N")) return;

        // Every item matching all three keys is updated, since the loop never breaks; rows that
        // are not AttendanceLectureItem are skipped.
        if (mAttendanceLectureListItemArr != null && mAttendanceLectureListItemArr.size() > 0) {
            for (int i = 0; i < mAttendanceLectureListItemArr.size(); i++) {
                if (mAttendanceLectureListItemArr.get(i) instanceof AttendanceLectureItem) {
                    AttendanceLectureItem atleData = (AttendanceLectureItem) mAttendanceLectureListItemArr.get(i);
                    if (atleData.lecture_no == lecture_no &&
                            atleData.class_no == class_no &&
                            atleData.cur_week == cur_week) {
                        // END is stored in state_cd_leave, HALF in state_cd_middle, and both FIRST
                        // and AUTH_CODE in state_cd_attend. The state is kept as its decimal
                        // string, so 2 becomes "2".
                        switch (_attendRequestType) {
                            case AttendanceLectureListAdapter.ATTENDANCE_REQ_TYPE_END:
                                atleData.state_cd_leave = String.valueOf(stateCd);
                                break;
                            case AttendanceLectureListAdapter.ATTENDANCE_REQ_TYPE_FIRST:
                                atleData.state_cd_attend = String.valueOf(stateCd);
                                break;
                            case AttendanceLectureListAdapter.ATTENDANCE_REQ_TYPE_HALF:
                                atleData.state_cd_middle = String.valueOf(stateCd);
                                break;
                            case AttendanceLectureListAdapter.ATTENDANCE_REQ_TYPE_AUTH_CODE:
                                atleData.state_cd_attend = String.valueOf(stateCd);
                                break;
                            // An unknown type only logs; the item stays as it was, but the redraw
                            // below and the database write still run with that type.
                            default:
                                ULog.e("출석 상태 기록 실패, attendRequestType : " + _attendRequestType);
                                break;
                        }
                        mAttendanceLectureListAdapter.notifyDataSetChanged();
                    }
                }
            }
        }

        // The helper is remade here because a dialog can finish after onDestroyView has closed and
        // cleared it.
        if (mLectureDB == null) {
            mLectureDB = new LectureSQLiteHelper(getContext(), "lecture.sqlite", null, Integer.parseInt(getString(R.string.db_version)));
        }
        // The database write runs even when no list item matched. The writable database is not
        // closed here; it stays with the helper until close is called.
        mLectureDB.updateAttendState(mLectureDB.getWritableDatabase(), lecture_no, _attendRequestType, stateCd, class_no, cur_week);
    }

    /* 리스트를 보여줄 스크롤 위치를 찾아줌.*/
    private int calcNearListPosition() {
        // Stays 0 when no lecture ends later today, so the list is then shown from the top.
        int selectPos = 0;
        if (mAttendanceLectureListItemArr != null && mAttendanceLectureListItemArr.size() > 0) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            // Seconds are cleared on both this time and each end time, so the gaps compare whole
            // minutes, apart from the milliseconds each new Date carries.
            cal.set(Calendar.SECOND, 0);
            Date curTime = new Date(cal.getTimeInMillis());

            long min = Long.MAX_VALUE;
            // Picks the item with the smallest positive gap between now and its end time. Example:
            // at 10:30 with end times 10:00, 11:50 and 10:45, the 10:00 row is skipped as already
            // over, 11:50 gives 80 minutes, 10:45 gives 15 minutes, so the 10:45 row's index is
            // returned. On equal gaps the strict comparison keeps the earlier row.
            for (int i = 0; i < mAttendanceLectureListItemArr.size(); i++) {
                if (mAttendanceLectureListItemArr.get(i) instanceof AttendanceLectureItem) {
                    AttendanceLectureItem atItem = (AttendanceLectureItem) mAttendanceLectureListItemArr.get(i);
                    // end_time is read as "HH:mm"; only the first two colon-separated parts are
                    // used, they must be there, and both must be digits.
                    if (!TextUtils.isEmpty(atItem.end_time) && atItem.end_time.split(":").length > 1) {
                        String hh = atItem.end_time.split(":")[0];
                        String mm = atItem.end_time.split(":")[1];
                        if (!TextUtils.isEmpty(hh) && TextUtils.isDigitsOnly(hh) && !TextUtils.isEmpty(mm) && TextUtils.isDigitsOnly(mm)) {
                            Calendar endTimeCal = Calendar.getInstance();
                            endTimeCal.setTime(new Date());
                            // The end time is placed on today's date. Calendar is lenient by
                            // default, so an hour such as 25 rolls into the next day instead of
                            // failing.
                            endTimeCal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(atItem.end_time.split(":")[0]));
                            endTimeCal.set(Calendar.MINUTE, Integer.parseInt(atItem.end_time.split(":")[1]));
                            endTimeCal.set(Calendar.SECOND, 0);
                            Date endTime = new Date(endTimeCal.getTimeInMillis());

                            // A lecture whose end equals the current minute is not before it, so
                            // it counts as already ended and is skipped.
                            if (curTime.before(endTime)) {
                                long term = endTime.getTime() - curTime.getTime();
                                if (term < min) {
                                    min = term;
                                    selectPos = i;
                                }
                            }
                        }
                    }
                }
            }
        }
        return selectPos;
    }

    /**
     * Each call makes a fresh adapter over the current list, with a listener that turns button
     * presses into spoken feedback and dialogs.
     */
    private void initAttendanceLectureListAdapter() {

        /* 출석 요청 버튼을 누름에 따른 각 출석 요청 타입별 처리. */
        mAttendanceLectureListAdapter = new AttendanceLectureListAdapter(getContext(), mAttendanceLectureListItemArr);
        mAttendanceLectureListAdapter.setOnAttendEventListener(new AttendanceLectureListAdapter.OnAttendEventListener() {
            @Override
            public void onOpenAttendBlock(AttendanceLectureItem atItem) {
                // The resource string is a format pattern that takes the curriculum name.
                say(String.format(getResources().getString(R.string.tts_open_attend_block), atItem.curriculum_nm));
            }

            @Override
            public void onRequestAttend(int attendRequestType, AttendanceLectureItem lectureItem) {
                // Lectures of type 3 or 6 get only speech and a short toast; no dialog is opened
                // and no state changes.
                if (lectureItem.lecture_type == 3 || lectureItem.lecture_type == 6) {
                    say(getString(R.string.cannot_attend_in_rest_tag));
                    Toast.makeText(getContext(), getString(R.string.cannot_attend_in_rest_tag), Toast.LENGTH_SHORT).show();
                } else {
                    // The FIRST, HALF and END cases differ only in the spoken text and the dialog
                    // label. Each one routes the dialog's finish callback into
                    // setChangeAttendBtnState. A request type not listed here does nothing.
                    switch (attendRequestType) {
                        case AttendanceLectureListAdapter.ATTENDANCE_REQ_TYPE_FIRST:
                            say(lectureItem.curriculum_nm + getResources().getString(R.string.tts_try_first_attend));
                            String attendBtnMsg = getString(R.string.attendant_first_btn);
                            AttendanceCheckingDialog attendCheckDialog = new AttendanceCheckingDialog(getContext(), attendBtnMsg, lectureItem, attendRequestType);
                            // Back press and outside touches cannot dismiss the dialog, so it
                            // closes only through its own controls.
                            attendCheckDialog.setCancelable(false);
                            attendCheckDialog.setOnAttendResultListener(new AttendanceCheckingDialog.OnAttendResultListener() {
                                @Override
                                public void onAttendResult(int intCode, String resultMsg) {
                                    say(resultMsg);
                                }

                                @Override
                                public void onAttendProcFinish(int lecture_no, int attendRequestType, int attendState,  int class_no, int cur_week) {
                                    ULog.d("출석체크 완료, lno : " + lecture_no + " attendType : " + attendState);
                                    setChangeAttendBtnState(lecture_no, attendRequestType, attendState, class_no, cur_week);
                                }
                            });
                            // A dialog is shown only while the activity is not finishing, because
                            // showing one on a closing window fails.
                            if (!getActivity().isFinishing() && !attendCheckDialog.isShowing()) {
                                attendCheckDialog.show();
                            }
                            break;
                        case AttendanceLectureListAdapter.ATTENDANCE_REQ_TYPE_HALF:
                            say(lectureItem.curriculum_nm + getResources().getString(R.string.tts_try_half_attend));
                            String halfAttendBtnMsg = getString(R.string.attendant_half_btn);
                            AttendanceCheckingDialog halfAttendCheckDialog = new AttendanceCheckingDialog(getContext(), halfAttendBtnMsg, lectureItem, attendRequestType);
                            halfAttendCheckDialog.setCancelable(false);
                            halfAttendCheckDialog.setOnAttendResultListener(new AttendanceCheckingDialog.OnAttendResultListener() {
                                @Override
                                public void onAttendResult(int intCode, String resultMsg) {
                                    say(resultMsg);
                                }

                                @Override
                                public void onAttendProcFinish(int lecture_no, int attendRequestType, int attendState, int class_no, int cur_week) {
                                    ULog.d("출석체크 완료, lno : " + lecture_no + " attendType : " + attendState);
                                    setChangeAttendBtnState(lecture_no, attendRequestType, attendState, class_no, cur_week);
                                }
                            });
                            if (!getActivity().isFinishing() && !halfAttendCheckDialog.isShowing()) {
                                halfAttendCheckDialog.show();
                            }
                            break;
                        case AttendanceLectureListAdapter.ATTENDANCE_REQ_TYPE_END:
                            say(lectureItem.curriculum_nm + getResources().getString(R.string.tts_try_end_attend));
                            String endAttendBtnMsg = getString(R.string.attendant_end_btn);
                            AttendanceCheckingDialog endAttendCheckDialog = new AttendanceCheckingDialog(getContext(), endAttendBtnMsg, lectureItem, attendRequestType);
                            endAttendCheckDialog.setCancelable(false);
                            endAttendCheckDialog.setOnAttendResultListener(new AttendanceCheckingDialog.OnAttendResultListener() {
                                @Override
                                public void onAttendResult(int intCode, String resultMsg) {
                                    say(resultMsg);
                                }

                                @Override
                                public void onAttendProcFinish(int lecture_no, int attendRequestType, int attendState, int class_no, int cur_week) {
                                    ULog.d("출석체크 완료, lno : " + lecture_no + " attendType : " + attendState);
                                    setChangeAttendBtnState(lecture_no, attendRequestType, attendState, class_no, cur_week);
                                }
                            });
                            if (!getActivity().isFinishing() && !endAttendCheckDialog.isShowing()) {
                                endAttendCheckDialog.show();
                            }
                            break;
                        case AttendanceLectureListAdapter.ATTENDANCE_REQ_TYPE_AUTH_CODE:
                            say(lectureItem.curriculum_nm + getResources().getString(R.string.tts_try_auth_attend));

                            // A "Y" flag (any case) opens a chooser, so the student picks first,
                            // middle or end check by code; any other value, empty or null opens
                            // the auth-code dialog straight away.
                            String proNativeYN = UniversityInformation.getInstance(getContext()).getProNativeYN();
                            if (!TextUtils.isEmpty(proNativeYN) && proNativeYN.equalsIgnoreCase("Y")) {
                                ULog.e("Native 교수앱을 사용하는 학교이다.");
                                /* 교수앱을 사용하는 경우, 전출석/중간(하단부터 중간)/후출석 모두 체크할 수 있도록 처리. */
                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                // The positive, negative and neutral buttons map to FIRST, HALF
                                // and END.
                                builder.setTitle(getString(R.string.attendant_authcode_btn));
                                builder.setMessage(getString(R.string.msg_select_auth_type));
                                builder.setPositiveButton(getString(R.string.auth_type_attend), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The dialog gets FIRST, not the AUTH_CODE type the
                                        // adapter reported. Which state field
                                        // setChangeAttendBtnState then fills depends on the type
                                        // the dialog passes back in onAttendProcFinish.
                                        AuthCodeCheckingDialog authCodeCheckingDialog = new AuthCodeCheckingDialog(getContext(), getString(R.string.attendant_authcode_long_btn), lectureItem, AttendanceLectureListAdapter.ATTENDANCE_REQ_TYPE_FIRST);
                                        authCodeCheckingDialog.setOnAttendResultListener(new AuthCodeCheckingDialog.OnAttendResultListener() {
                                            @Override
                                            public void onAttendResult(int intCode, String resultMsg) {
                                                say(resultMsg);
                                            }

                                            @Override
                                            public void onAttendProcFinish(int lecture_no, int attendRequestType, int attendState, int class_no, int cur_week) {
                                                ULog.d("출석체크 완료, lno : " + lecture_no + " attendType : " + attendState);
                                                setChangeAttendBtnState(lecture_no, attendRequestType, attendState, class_no, cur_week);
                                            }
                                        });
                                        // No setCancelable(false) is called on the auth-code
                                        // dialogs. When one is cancelled, the ok string is spoken.
                                        authCodeCheckingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                say(getResources().getString(R.string.ok));
                                            }
                                        });
                                        if (!getActivity().isFinishing() && !authCodeCheckingDialog.isShowing()) {
                                            authCodeCheckingDialog.show();
                                        }
                                    }
                                });
                                builder.setNegativeButton(getString(R.string.auth_type_half), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Same as the positive button, but the dialog is told the
                                        // request is a HALF check.
                                        AuthCodeCheckingDialog authCodeCheckingDialog = new AuthCodeCheckingDialog(getContext(), getString(R.string.attendant_authcode_long_btn), lectureItem, AttendanceLectureListAdapter.ATTENDANCE_REQ_TYPE_HALF);
                                        authCodeCheckingDialog.setOnAttendResultListener(new AuthCodeCheckingDialog.OnAttendResultListener() {
                                            @Override
                                            public void onAttendResult(int intCode, String resultMsg) {
                                                say(resultMsg);
                                            }

                                            @Override
                                            public void onAttendProcFinish(int lecture_no, int attendRequestType, int attendState, int class_no, int cur_week) {
                                                ULog.d("중간출석체크 완료, lno : " + lecture_no + " attendType : " + attendState);
                                                setChangeAttendBtnState(lecture_no, attendRequestType, attendState, class_no, cur_week);
                                            }
                                        });
                                        authCodeCheckingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                say(getResources().getString(R.string.ok));
                                            }
                                        });
                                        if (!getActivity().isFinishing() && !authCodeCheckingDialog.isShowing()) {
                                            authCodeCheckingDialog.show();
                                        }
                                    }
                                });
                                builder.setNeutralButton(getString(R.string.auth_type_end), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Same again, with an END check; the result flows into the
                                        // same setChangeAttendBtnState path.
                                        AuthCodeCheckingDialog authCodeCheckingDialog = new AuthCodeCheckingDialog(getContext(), getString(R.string.attendant_authcode_long_btn), lectureItem, AttendanceLectureListAdapter.ATTENDANCE_REQ_TYPE_END);
                                        authCodeCheckingDialog.setOnAttendResultListener(new AuthCodeCheckingDialog.OnAttendResultListener() {
                                            @Override
                                            public void onAttendResult(int intCode, String resultMsg) {
                                                say(resultMsg);
                                            }

                                            @Override
                                            public void onAttendProcFinish(int lecture_no, int attendRequestType, int attendState, int class_no, int cur_week) {
                                                ULog.d("중간출석체크 완료, lno : " + lecture_no + " attendType : " + attendState);
                                                setChangeAttendBtnState(lecture_no, attendRequestType, attendState, class_no, cur_week);
                                            }
                                        });
                                        authCodeCheckingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                say(getResources().getString(R.string.ok));
                                            }
                                        });
                                        if (!getActivity().isFinishing() && !authCodeCheckingDialog.isShowing()) {
                                            authCodeCheckingDialog.show();
                                        }
                                    }
                                });
                                // The chooser follows the same rule as the dialogs: it is skipped
                                // while the activity is finishing.
                                if (!getActivity().isFinishing()) {
                                    builder.show();
                                }
                            } else {
                                ULog.e("Native 교수앱을 사용하는 학교가 아니다.");

                                /* 교수앱을 사용하지 않는 경우 인증번호 다이얼로그를 호출 */
                                AuthCodeCheckingDialog authCodeCheckingDialog = new AuthCodeCheckingDialog(getContext(), getString(R.string.attendant_authcode_long_btn), lectureItem, attendRequestType);
                                authCodeCheckingDialog.setOnAttendResultListener(new AuthCodeCheckingDialog.OnAttendResultListener() {
                                    @Override
                                    public void onAttendResult(int intCode, String resultMsg) {
                                        say(resultMsg);
                                    }

                                    @Override
                                    public void onAttendProcFinish(int lecture_no, int attendRequestType, int attendState, int class_no, int cur_week) {
                                        ULog.d("출석체크 완료, lno : " + lecture_no + " attendType : " + attendState);
                                        setChangeAttendBtnState(lecture_no, attendRequestType, attendState, class_no, cur_week);
                                    }
                                });
                                authCodeCheckingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        say(getResources().getString(R.string.ok));
                                    }
                                });
                                if (!getActivity().isFinishing() && !authCodeCheckingDialog.isShowing()) {
                                    authCodeCheckingDialog.show();
                                }
                            }
                            break;
                    }
                }
            }
        });

        // This replaces any adapter from an earlier setList call; setList then sets the scroll
        // position against it.
        mAttendanceLectureLv.setAdapter(mAttendanceLectureListAdapter);
    }
}
