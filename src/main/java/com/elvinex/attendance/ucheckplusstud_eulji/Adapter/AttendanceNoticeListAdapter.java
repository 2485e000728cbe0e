/*
 * Binds a list of notice items to RecyclerView rows and styles each row by whether it has been
 * read. getItemViewType returns each item's type field. onCreateViewHolder inflates
 * notice_row_cell for type 0 and makes an empty View for any other type. onBindViewHolder fills a
 * row only when both the holder and the item are the notice-row classes. The list passed to the
 * constructor is kept by reference, not copied, so the caller's later edits show once the adapter
 * is notified. A row tap goes to the listener registered through setOnNoticeListEventListener, if
 * one is set when the tap happens.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.Adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elvinex.attendance.ucheckplusstud_eulji.R;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_NoticeList.NoticeItem;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_NoticeList.NoticeRowItem;

import java.util.ArrayList;

public class AttendanceNoticeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    /**
     * Must be non-null before the RecyclerView asks for a count, because getItemCount calls size()
     * on it directly, while the other methods check for null first.
     */
    private ArrayList<NoticeItem> mItems = null;

    /**
     * Value getItemViewType must return for notice rows, so NoticeRowItem entries need type 0 to
     * get the notice layout.
     */
    public final static int NOTICE_TYPE_NOTICE_ROW = 0; // 0

    /**
     * Holder for unknown view types. It wraps an empty View, so such items take a slot in the list
     * but show nothing.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    // 공지사항 row
    private class NoticeRowItemViewHolder extends ViewHolder {

        public LinearLayout noticeRowLL;
        public ImageView noticeFileAttachIv;
        public TextView noticeNumberTv;
        public TextView noticeTitleTv;
        public TextView noticeDateTv;
        public TextView noticeStateMsgTv;

        /**
         * Looks up the row's child views once, so each rebind of a recycled holder reuses them
         * instead of searching the view tree again.
         */
        public NoticeRowItemViewHolder(View itemView) {
            super(itemView);
            noticeRowLL = itemView.findViewById(R.id.attendance_notice_row_ll);
            noticeFileAttachIv = itemView.findViewById(R.id.attend_notice_attach_icon_iv);
            noticeNumberTv = itemView.findViewById(R.id.attend_notice_number_tv);
            noticeTitleTv = itemView.findViewById(R.id.attend_notice_title_tv);
            noticeDateTv = itemView.findViewById(R.id.attend_notice_date_tv);
            noticeStateMsgTv = itemView.findViewById(R.id.attend_notice_state_msg_tv);
        }
    }

    public AttendanceNoticeListAdapter(ArrayList<NoticeItem> loadedNoticeList, Context context) {
        this.mItems = loadedNoticeList;
        this.mContext = context;
    }

    // 리스너
    private OnNoticeListEventListener mListener;

    // 인터페이스
    public interface OnNoticeListEventListener {
        /**
         * position is the position captured when the row was bound, type is that item's type
         * field, and item is the list entry at that position.
         */
        void onListItemSelected(int position, int type, NoticeItem item);
    }

    // 리스너 set을 위한 메소드
    public void setOnNoticeListEventListener(OnNoticeListEventListener listener) {
        mListener = listener;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // Set by hand because the layout below is inflated with a null parent, which drops the
        // root's own layout attributes; without this the row would not span the list's width.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        switch (viewType) {
            case NOTICE_TYPE_NOTICE_ROW:
                v = inflater.inflate(R.layout.notice_row_cell, null);
                v.setLayoutParams(layoutParams);
                return new NoticeRowItemViewHolder(v);

            default:
                v = new View(mContext);
                return new ViewHolder(v);
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (mItems != null) {
            // The item's own type field picks the layout, so an item whose type is not 0 falls to
            // the empty holder.
            return mItems.get(position).type;
        } else {
            return super.getItemViewType(position);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {

        if (mItems == null) {
            return;
        }

        // 공지사항의 row
        if (mItems.get(position).type == NOTICE_TYPE_NOTICE_ROW) {
            // Both instanceof checks guard the casts below: a type-0 item that is not a
            // NoticeRowItem, or a plain holder, is left unbound.
            if (holder instanceof NoticeRowItemViewHolder) {
                if (mItems.get(position) instanceof NoticeRowItem) {
                    NoticeRowItemViewHolder noticeRowItemViewHolder = (NoticeRowItemViewHolder) holder;
                    NoticeRowItem noticeRowItem = (NoticeRowItem) mItems.get(position);

                    noticeRowItemViewHolder.noticeNumberTv.setText(String.valueOf(noticeRowItem.notify_no));   //   번호

                    noticeRowItemViewHolder.noticeTitleTv.setText(noticeRowItem.notify_title);                 // 제목

                    noticeRowItemViewHolder.noticeDateTv.setText(noticeRowItem.notify_date);                   // 날짜


                    // 파일 첨부 여부
                    if (TextUtils.isEmpty(noticeRowItem.file_yn) || noticeRowItem.file_yn.equalsIgnoreCase("N")) {
                        // INVISIBLE rather than GONE keeps the icon's space in the row. Any
                        // file_yn other than empty or N, in any letter case, shows the icon.
                        noticeRowItemViewHolder.noticeFileAttachIv.setVisibility(View.INVISIBLE);              //  파일 첨부 여부
                    } else {
                        noticeRowItemViewHolder.noticeFileAttachIv.setVisibility(View.VISIBLE);                //  파일 첨부 여부
                    }

                    // 공지 유형 ("null" 문자열은 빈 값으로 처리)
                    if (TextUtils.isEmpty(noticeRowItem.notify_type) || noticeRowItem.notify_type.equalsIgnoreCase("null")) {
                        noticeRowItemViewHolder.noticeStateMsgTv.setText("");      //  특정/전체 ...
                    } else {
                        noticeRowItemViewHolder.noticeStateMsgTv.setText(noticeRowItem.notify_type);    //  공지 유형
                    }

                    // 공지사항 수신 여부에 따른 관련 UI
                    if (noticeRowItem.read_yn == 0) { // 수신x
                        // 제목 bold체, 텍스트 색상, 배경색 변경
                        noticeRowItemViewHolder.noticeTitleTv.setTypeface(null, Typeface.BOLD);                                     // 제목
                        // Only read_yn equal to 0 counts as unread; any other value, such as 1 or
                        // -1, takes the read styling below.
                        noticeRowItemViewHolder.noticeNumberTv.setTextColor(mContext.getResources().getColor(R.color.titleText));  // 번호
                        noticeRowItemViewHolder.noticeTitleTv.setTextColor(mContext.getResources().getColor(R.color.titleText));   // 제목
                        noticeRowItemViewHolder.noticeDateTv.setTextColor(mContext.getResources().getColor(R.color.titleText));    // 날짜
                        noticeRowItemViewHolder.noticeStateMsgTv.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));    // 특정/전체...
                        noticeRowItemViewHolder.noticeRowLL.setBackgroundColor(mContext.getResources().getColor(android.R.color.white));
                    } else { // 수신o
                        // title 볼드 off,
                        // 텍스트 color도 변경 (darkgray)
                        noticeRowItemViewHolder.noticeTitleTv.setTypeface(null, Typeface.NORMAL);                               // 제목
                        // Each style is set in both branches because holders are recycled: a read
                        // row reusing an unread row's holder would otherwise keep the bold title,
                        // dark colors and white background.
                        noticeRowItemViewHolder.noticeNumberTv.setTextColor(mContext.getResources().getColor(R.color.darkgray));           // 번호
                        noticeRowItemViewHolder.noticeTitleTv.setTextColor(mContext.getResources().getColor(R.color.darkgray));             // 제목
                        noticeRowItemViewHolder.noticeDateTv.setTextColor(mContext.getResources().getColor(R.color.darkgray));              // 날짜
                        noticeRowItemViewHolder.noticeStateMsgTv.setTextColor(mContext.getResources().getColor(R.color.darkgray));           // 특정/전체 ...
                        noticeRowItemViewHolder.noticeRowLL.setBackgroundColor(mContext.getResources().getColor(R.color.ultralightgray));

                    }

                    // row 클릭시
                    noticeRowItemViewHolder.noticeRowLL.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The listener field is read at tap time, so a listener set after
                            // binding still gets taps; with none set the tap does nothing.
                            if (mListener != null) {
                                // Uses the position captured at bind time and re-reads the item
                                // and its type from mItems at that position.
                                mListener.onListItemSelected(position, mItems.get(position).type, mItems.get(position));
                            }
                        }
                    });
                }
            }
        }
    }
}
