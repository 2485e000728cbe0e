/*
 * Shows Q&A board articles in a RecyclerView, with one row layout for items whose type is
 * QNA_ARTICLE_ROW_TYPE. getItemViewType reads each item's type field, onCreateViewHolder picks the
 * holder from that value, and onBindViewHolder fills a row only when both the type and the item's
 * class match. Any other row stays blank. The adapter shows the caller's own list, so the caller
 * changes what is shown by changing that list and notifying the adapter. A tapped row goes to the
 * listener set through setOnQnaArticleListEventListener, and with no listener set a tap does
 * nothing.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.Adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvinex.attendance.ucheckplusstud_eulji.R;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_QnaBoard.QnaArticleRowItem;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_QnaBoard.QnaItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class QnaBoardListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    /**
     * Value stored in an item's type field for an article row. getItemViewType returns it, and
     * onCreateViewHolder and onBindViewHolder both compare against it.
     */
    public static final int QNA_ARTICLE_ROW_TYPE = 0;

    private Context mContext;
    private OnQnaArticleListEventListener mListener;
    /**
     * The list object passed to the constructor is assigned without a copy, so the item count and
     * each bind follow whatever the caller puts in it.
     */
    private ArrayList<QnaItem> mItems;

    public QnaBoardListAdapter(ArrayList<QnaItem> items, Context context){
        this.mItems = items;
        this.mContext = context;
    }

    public void setOnQnaArticleListEventListener(OnQnaArticleListEventListener l){mListener = l;}

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        RecyclerView.ViewHolder holder;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Inflating with a null root drops the root layout params from the XML, so full width and
        // content height are set on the new view by hand.
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        switch (viewType){
            case QNA_ARTICLE_ROW_TYPE:
                v = inflater.inflate(R.layout.qna_article_row_cell, null);
                v.setLayoutParams(param);
                holder = new QnaArticleRowItemViewHolder(v);
                break;

            // Any other type gets an empty View inside the plain ViewHolder, and onBindViewHolder
            // never touches it.
            default:
                v = new View(mContext);
                holder = new ViewHolder(v);
                break;
        }

        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        if(mItems != null){
            // The item's own type field is used as the view type, so an item needs a value that
            // onCreateViewHolder knows or it shows as a blank row.
            return mItems.get(position).type;
        }
        return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if(mItems != null){

            // Both checks must pass before either cast: the holder must be the article holder and
            // the item must be a QnaArticleRowItem. Otherwise the row is left as it was.
            if(mItems.get(position).type == QNA_ARTICLE_ROW_TYPE && holder instanceof QnaArticleRowItemViewHolder){

                if(mItems.get(position) instanceof QnaArticleRowItem){
                    QnaArticleRowItemViewHolder itemHolder = (QnaArticleRowItemViewHolder)holder;
                    final QnaArticleRowItem item = (QnaArticleRowItem)mItems.get(position);

                    itemHolder.qnaArticleBbsNoTv.setText(String.valueOf(item.bbs_no));
                    itemHolder.qnaArticleBbsTitleTv.setText(item.bbs_title);
                    // A positive reply count is appended to the title, so a title "Hello" with 3
                    // replies reads "Hello [3]". Zero or less shows the title alone.
                    if(item.reply_count > 0){
                        itemHolder.qnaArticleBbsTitleTv.append(" [" + item.reply_count + "]");
                    }

                    // Only a non-empty, all-digit write_date is parsed as yyyyMMddHHmmss. The same
                    // formatter is then switched with applyPattern and prints the value as
                    // yyyy-MM-dd HH:mm:ss. A parse error or any other value leaves the date text
                    // empty.
                    if (!TextUtils.isEmpty(item.write_date) && TextUtils.isDigitsOnly(item.write_date)) {
                        SimpleDateFormat serverDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

                        try {
                            Date serverDate = serverDateFormat.parse(item.write_date);
                            serverDateFormat.applyPattern("yyyy-MM-dd HH:mm:ss");

                            itemHolder.qnaArticleWriteDateTv.setText(serverDateFormat.format(serverDate));
                        } catch (Exception e) {
                            itemHolder.qnaArticleWriteDateTv.setText("");
                        }
                    } else {
                        itemHolder.qnaArticleWriteDateTv.setText("");
                    }
                    itemHolder.qnaArticleWriteUserNmTv.setText(item.write_user_nm);
                    // A notice row (notice_yn "Y" in any case) gets a gray background, the notice
                    // tag and bold text. The else branch resets every one of these settings,
                    // because a recycled holder keeps the styling of the row it showed before.
                    if (!TextUtils.isEmpty(item.notice_yn) && item.notice_yn.equalsIgnoreCase("Y")) {
                        itemHolder.qnaArticleRowLL.setBackgroundColor(mContext.getResources().getColor(R.color.ultralightgray));
                        itemHolder.qnaArticleIsNoticeYnTv.setText(mContext.getString(R.string.qna_article_notice_tag));
                        itemHolder.qnaArticleBbsNoTv.setTypeface(null, Typeface.BOLD);
                        itemHolder.qnaArticleBbsTitleTv.setTypeface(null, Typeface.BOLD);
                        itemHolder.qnaArticleWriteUserNmTv.setTypeface(null, Typeface.BOLD);
                        itemHolder.qnaArticleWriteDateTv.setTypeface(null, Typeface.BOLD);
                    }
                    else{
                        itemHolder.qnaArticleRowLL.setBackgroundColor(mContext.getResources().getColor(android.R.color.white));
                        itemHolder.qnaArticleIsNoticeYnTv.setText("");
                        itemHolder.qnaArticleBbsNoTv.setTypeface(null, Typeface.NORMAL);
                        itemHolder.qnaArticleBbsTitleTv.setTypeface(null, Typeface.NORMAL);
                        itemHolder.qnaArticleWriteUserNmTv.setTypeface(null, Typeface.NORMAL);
                        itemHolder.qnaArticleWriteDateTv.setTypeface(null, Typeface.NORMAL);
                    }

                    // The listener gets the position captured at bind time and the item found at
                    // that position in mItems when the tap happens.
                    itemHolder.qnaArticleRowLL.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(mListener != null){
                                mListener.onListItemSelected(position, mItems.get(position).type, mItems.get(position));
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * RecyclerView.ViewHolder is abstract, so the default case creates this empty subclass for an
     * unknown type.
     */
    private class ViewHolder extends RecyclerView.ViewHolder{

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Looks up the row's child views once, when the holder is created, so each bind only sets text
     * and style on them.
     */
    private class QnaArticleRowItemViewHolder extends ViewHolder{
        public LinearLayout qnaArticleRowLL;
        public TextView qnaArticleBbsNoTv;
        public TextView qnaArticleBbsTitleTv;
        public TextView qnaArticleWriteDateTv;
        public TextView qnaArticleWriteUserNmTv;
        public TextView qnaArticleIsNoticeYnTv;
        public QnaArticleRowItemViewHolder(View itemView) {
            super(itemView);
            this.qnaArticleRowLL = itemView.findViewById(R.id.qna_article_row_ll);
            this.qnaArticleBbsNoTv = itemView.findViewById(R.id.qna_article_bbs_no_tv);
            this.qnaArticleBbsTitleTv = itemView.findViewById(R.id.qna_article_bbs_title_tv);
            this.qnaArticleWriteDateTv = itemView.findViewById(R.id.qna_article_write_date_tv);
            this.qnaArticleWriteUserNmTv = itemView.findViewById(R.id.qna_article_write_user_nm_tv);
            this.qnaArticleIsNoticeYnTv = itemView.findViewById(R.id.qna_article_is_notice_yn_tv);
        }
    }

    /**
     * Implemented by the owner of the list to react when an article row is tapped. It receives the
     * position, the item's type and the item.
     */
    public interface OnQnaArticleListEventListener{
        void onListItemSelected(int position, int type, QnaItem item);
    }
}
