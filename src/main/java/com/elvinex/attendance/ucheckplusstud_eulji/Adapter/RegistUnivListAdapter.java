/*
 * Shows a list of universities in a RecyclerView, with a checkbox and two names on each row. Each
 * item's type field selects the holder. Rows of type UNIV_ITEM_TYPE that are
 * UnivItemRegistUnivListItem get their checkbox image from isSelect and show customer_name and
 * customer_ename, highlighted with the text from the last setItems call. A row tap first runs
 * selectPosition, which rewrites isSelect on every university row and redraws the list, and then
 * reports the row to the listener. setItems replaces the contents of the constructor's list in
 * place rather than swapping the list.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.Adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvinex.attendance.ucheckplusstud_eulji.R;
import com.elvinex.attendance.ucheckplusstud_eulji.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_UnivList.RegistUnivListItem;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_UnivList.UnivItemRegistUnivListItem;

import java.util.ArrayList;

public class RegistUnivListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    public static final int UNIV_ITEM_TYPE= 0;

    private Context mContext;
    private ArrayList<RegistUnivListItem> mItems;

    private OnRegistUnivListEventListener mListener;
    /**
     * Text from the last setItems call. When it is non-empty, both names are drawn through
     * CommonUtil.setSpanColoredString with colorPrimary; otherwise they are set as plain text.
     */
    private String mSpanString;

    public RegistUnivListAdapter(ArrayList<RegistUnivListItem> items, Context context){
        this.mItems = items;
        this.mContext = context;
    }

    public void setOnRegistUnivListEventListener(OnRegistUnivListEventListener listener) {
        this.mListener = listener;
    }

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
        // content height are set here instead.
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        switch (viewType){
            case UNIV_ITEM_TYPE:
                v = inflater.inflate(R.layout.univ_regist_cell, null);
                v.setLayoutParams(param);
                holder = new UnivItemViewHolder(v);
                break;

            // An unknown type gets a blank View in the base holder, and onBindViewHolder skips it.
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
            return mItems.get(position).type;
        }
        else{
            return super.getItemViewType(position);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if(mItems != null){
            if(mItems.get(position).type == UNIV_ITEM_TYPE && holder instanceof UnivItemViewHolder){
                if(mItems.get(position) instanceof UnivItemRegistUnivListItem){
                    UnivItemViewHolder item = (UnivItemViewHolder)holder;
                    final UnivItemRegistUnivListItem univItem = (UnivItemRegistUnivListItem)mItems.get(position);


                    // An isSelect of 0 shows the empty checkbox, and any other value shows it
                    // checked.
                    item.registUnivIv.setImageResource((univItem.isSelect == 0) ? android.R.drawable.checkbox_off_background : android.R.drawable.checkbox_on_background);
                    // An empty name still sets empty text, so a recycled holder never keeps the
                    // previous row's name.
                    if(TextUtils.isEmpty(univItem.customer_name)){
                        item.registUnivUnivNameTv.setText("");
                    }
                    else{
                        if(TextUtils.isEmpty(mSpanString)){
                            item.registUnivUnivNameTv.setText(univItem.customer_name);
                        }
                        else{
                            CommonUtil.setSpanColoredString(item.registUnivUnivNameTv, univItem.customer_name, mSpanString, mContext.getResources().getColor(R.color.colorPrimary));
                        }
                    }

                    if(TextUtils.isEmpty(univItem.customer_ename)){
                        item.registUnivUnivEngNameTv.setText("");
                    }
                    else{
                        if(TextUtils.isEmpty(mSpanString)){
                            item.registUnivUnivEngNameTv.setText(univItem.customer_ename);
                        }
                        else{
                            CommonUtil.setSpanColoredString(item.registUnivUnivEngNameTv, univItem.customer_ename, mSpanString, mContext.getResources().getColor(R.color.colorPrimary));
                        }
                    }

                    // selectPosition runs before the listener, so the listener already sees the
                    // updated isSelect values.
                    item.registUnivRowLL.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectPosition(position);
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
     * Toggles the tapped row and clears every other university row. With row 1 checked, tapping
     * row 1 leaves no row checked, while tapping row 2 checks row 2 and unchecks row 1. Every row
     * of UNIV_ITEM_TYPE is cast to UnivItemRegistUnivListItem, so that type value must only be
     * used with that class.
     */
    private void selectPosition(int position){
        for(int i = 0; i< mItems.size();i++){
            if(mItems.get(i).type == UNIV_ITEM_TYPE){
                UnivItemRegistUnivListItem item = (UnivItemRegistUnivListItem)mItems.get(i);
                if(i == position){
                    if(item.isSelect !=0){
                        item.isSelect = 0;
                    }
                    else{
                        item.isSelect = 1;
                    }
                }
                else{
                    item.isSelect = 0;
                }
            }
        }
        // Rebinds all rows, because the previously checked row's checkbox changes as well as the
        // tapped one.
        notifyDataSetChanged();
    }
    /**
     * RecyclerView.ViewHolder is abstract, so this empty subclass is what the default case can
     * create.
     */
    private class ViewHolder extends RecyclerView.ViewHolder{
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Finds the row layout, checkbox image and both name views once per holder.
     */
    private class UnivItemViewHolder extends ViewHolder{

        LinearLayout registUnivRowLL;
        ImageView registUnivIv;
        TextView registUnivUnivNameTv;
        TextView registUnivUnivEngNameTv;
        public UnivItemViewHolder(View itemView) {
            super(itemView);
            this.registUnivRowLL = itemView.findViewById(R.id.regist_univ_cell_ll);
            this.registUnivIv = itemView.findViewById(R.id.regist_univ_iv);
            this.registUnivUnivNameTv = itemView.findViewById(R.id.regist_univ_name_tv);
            this.registUnivUnivEngNameTv = itemView.findViewById(R.id.regist_univ_eng_name_tv);
        }
    }

    /**
     * Implemented by the owner of the list. It is called after the selection has changed, with the
     * tapped position, the item's type and the item.
     */
    public interface OnRegistUnivListEventListener{
        void onListItemSelected(int position, int type, RegistUnivListItem item);
    }

    /**
     * Copies items into the adapter's existing list, so the list first passed to the constructor
     * changes too. It then stores inputText for highlighting and redraws all rows. If the adapter
     * holds no list, nothing happens.
     */
    public void setItems(ArrayList<RegistUnivListItem> items, String inputText){
        if(mItems == null){
            return ;
        }
        else{
            mItems.clear();
            mItems.addAll(items);

            mSpanString = inputText;
            notifyDataSetChanged();
        }
    }
}
