/*
 * Shows the Q&A board as a list, fetched from the university server with a Volley POST; tapping a
 * row opens the article and the floating button opens the write screen. refreshList starts one
 * request at a time, guarded by mProcessLock. The response parser splits pinned notices from
 * normal articles, sorts each group and refills mQnaItemArr, which the adapter renders, then tells
 * mQnaArticleHandler whether to show the list or the empty view. dismissLoadingDialog ends each
 * finished request by closing the progress dialog and releasing the lock. onCreateView must run
 * before refreshList, because the request path uses the views and adapter that bindEvent creates.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.Fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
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

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elvinex.attendance.ucheckplusstud_eulji.Activity.AttendanceCheckActivity;
import com.elvinex.attendance.ucheckplusstud_eulji.Activity.QnaBoardViewActivity;
import com.elvinex.attendance.ucheckplusstud_eulji.Activity.QnaBoardWriteActivity;
import com.elvinex.attendance.ucheckplusstud_eulji.Activity.RegistStudActivity;
import com.elvinex.attendance.ucheckplusstud_eulji.Adapter.QnaBoardListAdapter;
import com.elvinex.attendance.ucheckplusstud_eulji.Etc.SimpleDividerItemDecoration;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.Setting;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud_eulji.R;
import com.elvinex.attendance.ucheckplusstud_eulji.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud_eulji.Util.ULog;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_QnaBoard.QnaArticleRowItem;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_QnaBoard.QnaItem;
import com.melnykov.fab.FloatingActionButton;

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
 * Q&amp;A board list Fragment
 */
public class QnaBoardFragment extends BaseFragment {
	/** Progress dialog shown while loading */
	private ProgressDialog mLoadingDialog;
	/** Q&amp;A list */
    private RecyclerView mQnaLv;
    /** Q&amp;A list adapter */
    private QnaBoardListAdapter mQnaBoardListAdapter;
    /** Q&amp;A list items */
    private ArrayList<QnaItem> mQnaItemArr = new ArrayList<QnaItem>();
    /** Layout shown when there is no result */
    private RelativeLayout mEmptyResultRL;
    /** [Write Q&amp;A article] button */
    private FloatingActionButton mFab;
    /** Lock while a request is in progress */
    private boolean mProcessLock;

    /**
     * create instance
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * create view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with a null parent, so the layout's root layout parameters are not resolved
        // against the container; nothing here starts a request, so the list stays empty until
        // refreshList runs.
        View v = inflater.inflate(R.layout.qnaboard_fragment, null);

        bindEvent(v);
        return v;
    }

    /**
     * Sets up the views
     */
    private void bindEvent(View v) {
        // Message shown when there is no result
        mEmptyResultRL = v.findViewById(R.id.qna_article_no_notices_rl);

        // [Write Q&A] button
        mFab = v.findViewById(R.id.write_floating_btn);

        // List
        mQnaLv = v.findViewById(R.id.qna_article_recycler_list);
        // The adapter holds the same mQnaItemArr instance the response parser later clears and
        // refills, which is why a notifyDataSetChanged call is enough to redraw; replacing the
        // list object instead would detach it from the adapter.
        mQnaBoardListAdapter = new QnaBoardListAdapter(mQnaItemArr, getContext());
        mQnaLv.addItemDecoration(new SimpleDividerItemDecoration(getContext()));
        mQnaLv.setLayoutManager(new LinearLayoutManager(getContext()));
        mQnaLv.setItemAnimator(new DefaultItemAnimator());
        mQnaLv.setAdapter(mQnaBoardListAdapter);

        // [Write] button listener
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), QnaBoardWriteActivity.class);
                // CLEAR_TOP with SINGLE_TOP reuses an existing write screen in the back stack
                // instead of stacking a second copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                getActivity().startActivity(intent);
            }
        });

        // Article list item selected
        mQnaBoardListAdapter.setOnQnaArticleListEventListener(new QnaBoardListAdapter.OnQnaArticleListEventListener() {

			@Override
			public void onListItemSelected(int position, int kind,
					QnaItem item) {
				// Only article rows open the detail screen; items of any other QnaItem subtype are
				// ignored on tap.
				if(item instanceof QnaArticleRowItem) {
					QnaArticleRowItem rowItem = (QnaArticleRowItem) item;
					
                    Intent intent = new Intent(getContext(), QnaBoardViewActivity.class);
                    // The whole row, not just bbs_no, is handed to the view screen under the key
                    // QNA_ARTICLE_ROW_ITEM, so that screen can read title, writer and date without
                    // another request.
                    intent.putExtra("QNA_ARTICLE_ROW_ITEM", rowItem);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    getActivity().startActivity(intent);
				}
				
			}
			
		});
    }

    /**
     * Handler: 0 shows the list, 1 shows the empty result view
     */
    private Handler mQnaArticleHandler = new Handler() {
        // Messages are sent from the response listener; both cases call notifyDataSetChanged so
        // the adapter redraws from mQnaItemArr whichever view becomes visible.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                mQnaLv.setVisibility(View.VISIBLE);
                mEmptyResultRL.setVisibility(View.GONE);
                mQnaBoardListAdapter.notifyDataSetChanged();
                break;

            case 1:
                // Case 1 both shows a message through say and swaps the list for the empty layout,
                // so an empty board is always announced to the user.
                say(getString(R.string.no_data));
                mQnaLv.setVisibility(View.GONE);
                mEmptyResultRL.setVisibility(View.VISIBLE);
                mQnaBoardListAdapter.notifyDataSetChanged();
                break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Requests the Q&amp;A list from the server
     */
    private void requestQnaArticleList() {
        // The dialog is stored in a field so dismissLoadingDialog can close it from the success,
        // exception, error and token-invalid paths alike.
        mLoadingDialog = ProgressDialog.show(getContext(), getString(R.string.system_in_progress), getString(R.string.system_in_request) + "\n" + getString(R.string.waiting));

        String HOST = UniversityInformation.getInstance(getContext()).getUniversityUrl();
        // The endpoint is built from the per-university base URL, so the same fragment talks to
        // whichever host UniversityInformation holds.
        final String POST_URL = HOST + "/sacApp2/qnaList.do";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, POST_URL, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    // Logs the raw body before parsing, so a malformed reply can still be
                    // inspected after the JSONObject constructor throws.
                    ULog.i("requestQnaArticleList : " + response); // output
                                                                              // log

                    JSONObject jsonResult = new JSONObject(response); // parse the
                                                                      // result as
                                                                      // JSON

                    int RESULT = jsonResult.optInt("result");

                    // The result field chooses the branch: 1 carries an article array, 2 means no
                    // articles, 0 carries an error key in value; any other value, or a missing
                    // field read as 0 by optInt, leaves the list as it was.
                    switch (RESULT) {
                    case 1:
                        JSONArray JSON_ARR = jsonResult.optJSONArray("value");

                        // When value is missing or not an array the list is not cleared, so
                        // earlier items stay on screen and the size check below shows them again.
                        if (JSON_ARR != null) {
                            mQnaItemArr.clear();

                            // Separate pinned notices from normal articles
                            ArrayList<QnaItem> tmpNoticeArr = new ArrayList<QnaItem>();
                            ArrayList<QnaItem> tmpNormalArr = new ArrayList<QnaItem>();

                            int ARR_LENGTH = JSON_ARR.length();
                            for (int idx = 0; idx < ARR_LENGTH; idx++) {
                                // optJSONObject returns null for a non-object element, and the
                                // field reads that follow would then throw into the catch below,
                                // dropping the whole response.
                                JSONObject JSONOBJ = JSON_ARR.optJSONObject(idx);
                                QnaArticleRowItem qnaArticleRowItem = new QnaArticleRowItem();
                                qnaArticleRowItem.type = QnaBoardListAdapter.QNA_ARTICLE_ROW_TYPE;
                                qnaArticleRowItem.bbs_no = JSONOBJ.optInt("bbs_no");
                                qnaArticleRowItem.bbs_title = JSONOBJ.optString("bbs_title");
                                qnaArticleRowItem.write_user_nm = JSONOBJ.optString("write_user_nm");
                                qnaArticleRowItem.write_date = JSONOBJ.optString("write_date");
                                qnaArticleRowItem.notice_yn = JSONOBJ.optString("notice_yn");
                                qnaArticleRowItem.reply_count = JSONOBJ.optInt("reply_count");

                                // Only a notice_yn of Y, in either case, pins an article; empty,
                                // missing or any other value puts it among normal articles.
                                if (!TextUtils.isEmpty(qnaArticleRowItem.notice_yn) && qnaArticleRowItem.notice_yn.equalsIgnoreCase("Y")) {
                                    tmpNoticeArr.add(qnaArticleRowItem);
                                } else {
                                    tmpNormalArr.add(qnaArticleRowItem);
                                }
                            }

                            // Sort by article number descending, then by newest date
                            sortQnaArticleListItemWithNotifyNo(tmpNoticeArr);
                            // Sorting twice with the stable Collections.sort makes date the main
                            // key and bbs_no the tie-breaker; for numbers 3, 7, 5 all with the
                            // same date the order is 7, 5, 3, but if 3 is newest it becomes 3, 7,
                            // 5.
                            sortQnaArticleListItemWithDate(tmpNoticeArr);
                            sortQnaArticleListItemWithNotifyNo(tmpNormalArr);
                            sortQnaArticleListItemWithDate(tmpNormalArr);

                            // Notices first, then normal articles
                            mQnaItemArr.addAll(tmpNoticeArr);
                            // Notices are appended first, so pinned articles always lead the list
                            // regardless of their dates.
                            mQnaItemArr.addAll(tmpNormalArr);
                        }

                        if (mQnaItemArr.size() > 0) {
                            // The handler, not this listener, toggles visibility, so the view
                            // switch always goes through the same two cases.
                            mQnaArticleHandler.sendEmptyMessage(0);
                        } else {
                            mQnaArticleHandler.sendEmptyMessage(1);
                        }
                        break;

                    case 2:
                        Toast.makeText(getContext(), getString(R.string.no_data), Toast.LENGTH_SHORT).show();
                        // This path does not clear mQnaItemArr, so old items remain in the adapter
                        // while the empty layout hides the list.
                        mQnaArticleHandler.sendEmptyMessage(1);
                        ULog.i("\uae00\uc774 \ud558\ub098\ub3c4 \uc5c6\ub2e4.");
                        break;

                    case 0:
                        String RESULT_MSG = jsonResult.optString("value");

                        if (!TextUtils.isEmpty(RESULT_MSG)) {
                            // Either an expired token or a phone mismatch is treated as a lost
                            // session and handled by tokenInvalidProc.
                            if ("error.api.tokeninvalid".equalsIgnoreCase(RESULT_MSG) || "error.api.incorrect_phone".equalsIgnoreCase(RESULT_MSG)) {
                                tokenInvalidProc();
                            } else {
                                // Other error keys are mapped to a readable message through
                                // CommonUtil; an empty value falls back to the generic network
                                // error.
                                String resultMsg = CommonUtil.getResultMsgResFromResultString(RESULT_MSG, getContext());
                                Toast.makeText(getContext(), resultMsg, Toast.LENGTH_SHORT).show();
                                ULog.e("[\uc624\ub958] QNA \uae00\ubaa9\ub85d \ud1b5\uc2e0 \uc2e4\ud328 , result : " + RESULT + " msg : " + RESULT_MSG);
                            }
                        } else {
                            Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    }
                } catch (Exception e) {
                    ULog.e("[\uc624\ub958] \uae00 \ubaa9\ub85d \uc608\uc678 \ubc1c\uc0dd : " + e.getMessage());
                    // Any parse or field failure ends here, and finally still closes the dialog
                    // and releases the lock so refreshList can run again.
                    say(getString(R.string.network_error));
                } finally {
                    dismissLoadingDialog();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A transport failure is handled more strictly than a server error: the user gets
                // a non-cancelable dialog whose only button leaves this screen.
                say(getString(R.string.unable_yet_warning));
                AlertDialog.Builder b = new AlertDialog.Builder(getContext());
                b.setCancelable(false);
                b.setTitle(getString(R.string.dialog_tag));
                b.setMessage(getString(R.string.unable_yet_warning));
                b.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // CLEAR_TOP with SINGLE_TOP returns to an existing attendance screen if
                        // one is in the back stack, and the host activity is finished.
                        Intent intent = new Intent(getContext(), AttendanceCheckActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                        getActivity().finish();
                    }
                });
                // Showing a dialog on a finishing activity would have no valid window, so the
                // dialog is skipped then, while the dialog and lock are still released below.
                if (!getActivity().isFinishing()) {
                    b.show();
                }

                dismissLoadingDialog();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Volley calls getParams when it builds the body, so the token and device language
                // are read at send time, not when the request object is made.
                params.put("token", UserInformation.getInstance(getContext()).getToken());
                params.put("bbsType", "qna");
                params.put("locale", CommonUtil.getDeviceLanguage(getContext()));
                return params;
            }
        };
        // mPolicy and mRequestQueue are inherited members; the queue runs the request and delivers
        // the listeners above.
        stringRequest.setRetryPolicy(mPolicy);
        mRequestQueue.add(stringRequest);
    }

    /**
     * Dismisses the progress dialog
     */
    private void dismissLoadingDialog() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
        // The lock is released even when no dialog was showing, which keeps refreshList usable
        // after every completed request path.
        mProcessLock = false;
    }

    /**
     * Refreshes the list from the server
     */
    public void refreshList() {
        // A second call while a request is pending does nothing, so repeated refreshes never start
        // overlapping requests or stack progress dialogs.
        if (!mProcessLock) {
            mProcessLock = true;

            requestQnaArticleList();
            // Re-setting the same adapter makes the RecyclerView rebind its rows from the current
            // mQnaItemArr right away, before the new response arrives.
            mQnaLv.setAdapter(mQnaBoardListAdapter);
        }
    }

    /**
     * Ends the session: it releases the dialog and lock, wipes the stored user data, and resets
     * the last update date to null.
     */
    private void tokenInvalidProc() {
        say(getString(R.string.error_api_tokeninvalid));
        dismissLoadingDialog();

        // Reset settings
        UserInformation.getInstance(getContext()).clearData();
        Setting.getInstance(getContext()).setLastUpdateDate(null);

        // Go back to the first screen
        Intent intent = new Intent(getContext(), RegistStudActivity.class);
        // NEW_TASK with CLEAR_TASK leaves the registration screen as the only activity, so back
        // navigation cannot return to the board.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        getActivity().finish();
    }

    /**
     * Sorts the Q&amp;A list by article number, descending
     */
    private void sortQnaArticleListItemWithNotifyNo(ArrayList<QnaItem> items) {
        // Null or empty lists return early, so an array of only notices or only normal articles is
        // still safe to pass.
        if (items == null || items.size() == 0) {
            return;
        }

        Collections.sort(items, new Comparator<QnaItem>() {
            @Override
            public int compare(QnaItem first, QnaItem second) {
                // Any pair that is not two article rows compares as equal and keeps its current
                // relative order.
                if (first instanceof QnaArticleRowItem && second instanceof QnaArticleRowItem) {
                    QnaArticleRowItem firstRow = (QnaArticleRowItem) first;
                    QnaArticleRowItem secondRow = (QnaArticleRowItem) second;

                    int firstNo = firstRow.bbs_no;
                    int secondNo = secondRow.bbs_no;

                    // Reversed comparison gives descending order, so the highest article number
                    // comes first; comparing instead of subtracting cannot overflow.
                    if (firstNo < secondNo) {
                        return 1;
                    } else if (secondNo < firstNo) {
                        return -1;
                    }
                }
                return 0;
            }
        });
    }

    /**
     * Sorts the Q&amp;A list by date, newest first
     */
    private void sortQnaArticleListItemWithDate(ArrayList<QnaItem> items) {
        if (items == null || items.size() == 0) {
            return;
        }

        Collections.sort(items, new Comparator<QnaItem>() {
            @Override
            public int compare(QnaItem first, QnaItem second) {

                if (first instanceof QnaArticleRowItem && second instanceof QnaArticleRowItem) {
                    QnaArticleRowItem firstRow = (QnaArticleRowItem) first;
                    QnaArticleRowItem secondRow = (QnaArticleRowItem) second;

                    String first_date = firstRow.write_date;
                    String second_date = secondRow.write_date;

                    // write_date must be fourteen digits in yyyyMMddHHmmss form; a new formatter
                    // is made per comparison.
                    SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");

                    try {
                        Date firstDate = format.parse(first_date);
                        Date secondDate = format.parse(second_date);

                        // Reversed again so the newest date sorts first; identical timestamps
                        // return 0 and keep the bbs_no order from the earlier sort.
                        if (firstDate.before(secondDate)) {
                            return 1;
                        } else if (secondDate.before(firstDate)) {
                            return -1;
                        } else {
                            return 0;
                        }
                    } catch (Exception e) {
                        // A date that fails to parse, such as the empty string optString returns
                        // for a missing field, is logged and that pair counts as equal.
                        ULog.e("[\uc624\ub958] \uacf5\uc9c0\ubaa9\ub85d \uc544\uc774\ud15c \ub0a0\uc9dc\uc21c \uc815\ub82c \uc2e4\ud328 : " + e.getMessage());
                    }
                }
                return 0;
            }
        });
    }
}
