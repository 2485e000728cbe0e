/*
 * Lists pop quizzes in a RecyclerView, one row per ListPopQuizItem showing its lecture time and
 * memo. The item's type field picks the view type: POPQUIZ_TYPE_ROW inflates the popquiz_list_cell
 * row, and any other value gets an empty placeholder View that is never bound. Tapping a row
 * passes its position, type and item to the OnClickerListEventListener set on the adapter.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvinex.attendance.ucheckplusstud_eulji.R;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_PopQuiz.ListPopQuizItem;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_PopQuiz.PopQuizItem;

import java.util.ArrayList;

public class PopQuizListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    private ArrayList<PopQuizItem> mItems;

    private Context mContext;

    private OnClickerListEventListener mListener;

    public static final int POPQUIZ_TYPE_ROW = 0;

    public void setOnClickerListEventListener(OnClickerListEventListener listener)
    {
        mListener = listener;
    }

    public PopQuizListAdapter(Context context, ArrayList<PopQuizItem> items)
    {
        mItems = items;

        mContext = context;
    }

    @Override
    public int getItemCount()
    {
        return mItems.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        switch (viewType)
        {
            case POPQUIZ_TYPE_ROW:
                // Inflated with no parent, so the layout's root size attributes are dropped; the
                // params set next make each row full width and as tall as its content.
                View view = inflater.inflate(R.layout.popquiz_list_cell, null);

                view.setLayoutParams(param);

                return new PopQuizRowItemViewHolder(view);
            default:
                // A holder must be returned for any view type, so other types get a bare View that
                // takes no data.
                View v = new View(mContext);

                return new ViewHolder(v);
        }
    }

    @Override
    public int getItemViewType(int position)
    {
        if (mItems != null)
        {
            // Type 0 means a quiz row. RecyclerView uses this value both to create holders and to
            // recycle them, so a row holder is reused only for another row of the same type.
            return mItems.get(position).type;
        }
        else
        {
            return super.getItemViewType(position);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
    {
        // Binding goes through getItemViewType, so it follows the same type rule as holder
        // creation. The instanceof checks then guard both casts and leave the row blank if either
        // fails.
        if ((mItems != null) && (getItemViewType(position) == POPQUIZ_TYPE_ROW))
        {
            if ((holder instanceof PopQuizRowItemViewHolder) && (mItems.get(position) instanceof ListPopQuizItem))
            {
                PopQuizRowItemViewHolder itemViewHolder = (PopQuizRowItemViewHolder) holder;

                final ListPopQuizItem listPopQuizItem = (ListPopQuizItem) mItems.get(position);

                itemViewHolder.popQuizLectureTimeTv.setText(listPopQuizItem.lecture_time);

                itemViewHolder.popQuizLectureMemoTv.setText(listPopQuizItem.lecture_memo);

                itemViewHolder.popQuizRowLL.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        if (mListener != null)
                        {
                            // The item passed is the one captured at bind time, while the type is
                            // read again from mItems when the row is tapped.
                            mListener.onListItemSelected(position, mItems.get(position).type, listPopQuizItem);
                        }
                    }
                });
            }
        }
    }


    private class ViewHolder extends RecyclerView.ViewHolder
    {
        public ViewHolder(View itemView)
        {
            super(itemView);
        }
    }

    private class PopQuizRowItemViewHolder extends ViewHolder
    {
        public LinearLayout popQuizRowLL;

        public TextView popQuizLectureTimeTv;
        public TextView popQuizLectureMemoTv;

        public PopQuizRowItemViewHolder(View itemView)
        {
            super(itemView);

            popQuizRowLL = itemView.findViewById(R.id.popquiz_row_ll);

            popQuizLectureTimeTv = itemView.findViewById(R.id.popquiz_lecture_time_tv);

            popQuizLectureMemoTv = itemView.findViewById(R.id.popquiz_lecture_memo_tv);
        }
    }


    public interface OnClickerListEventListener
    {
        public void onListItemSelected(int idx, int type, PopQuizItem item);
    }
}
