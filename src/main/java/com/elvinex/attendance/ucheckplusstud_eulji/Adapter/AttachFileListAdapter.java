/*
 * Shows a list of attachment file names in a RecyclerView and reports taps on a row to one
 * registered listener. Each item's own type field is its view type. onCreateViewHolder inflates
 * the row cell for type 0 and a bare View for any other type. onBindViewHolder fills only type-0
 * rows: it sets the file name and installs a click handler that passes the bound position and item
 * to the listener. The listener is looked up when the row is tapped, so it can be set before or
 * after binding.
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
import com.elvinex.attendance.ucheckplusstud_eulji.VO_Attachment.AttachFileItem;

import java.util.ArrayList;

public class AttachFileListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
	/**
	 * The only view type the adapter renders; an item is inflated as a row and bound only if its
	 * type field equals this value.
	 */
	public final static int ATTACH_FILE_TYPE_LIST_ROW  = 0;
	/**
	 * Held by reference, so changes to the caller's list show up after a notify call; getItemCount
	 * calls size() directly, so the list must not be null.
	 */
	private ArrayList<AttachFileItem> mItems;
	private OnAttachFileListEventListener mListener;
	private Context mContext;

	public interface OnAttachFileListEventListener{
		void onListItemSelected(int position, AttachFileItem item);
	}
	public void setOnAttachFileListEventListener (OnAttachFileListEventListener listener) {
		this.mListener = listener;
	}
	public AttachFileListAdapter(ArrayList<AttachFileItem> items, Context context) {
		mItems = items;
		mContext = context;
	}
	@Override
	public int getItemCount() {
		return mItems.size();
	}
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		// The cell is inflated with a null parent, so the layout's root params are dropped; the
		// full-width, wrap-content params built here replace them.
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View mainView;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		switch (viewType) {
		case ATTACH_FILE_TYPE_LIST_ROW: {
			mainView = inflater.inflate(R.layout.attach_file_list_row_cell, null);
			mainView.setLayoutParams(params);
			return new AttachFileListRowItemViewHolder(mainView);
		}
		}

		// Any other view type gets an empty View in a plain holder, which onBindViewHolder then
		// leaves alone.
		mainView = new View(mContext);
		return new ViewHolder(mainView);
	}

	@Override
	public int getItemViewType(int position) {

		if (mItems != null) {

			// The view type comes from the item itself: an item whose type is 0 gets the row cell,
			// and any other value gets the empty view.
			return mItems.get(position).type;
		}

		return super.getItemViewType(position);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

		if (mItems == null || mItems.get(position).type != ATTACH_FILE_TYPE_LIST_ROW) {

			return;
		}


		// The click listener is replaced on every bind, so a recycled holder reports the item it
		// currently shows.
		if (holder instanceof AttachFileListRowItemViewHolder && mItems.get(position) instanceof AttachFileItem) {

			AttachFileListRowItemViewHolder attachFileHolder = (AttachFileListRowItemViewHolder)holder;

			final AttachFileItem attachFileItem = mItems.get(position);
			attachFileHolder.attachmentFileNameTv.setText(attachFileItem.fileName);
			attachFileHolder.attachmentListRowLL.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					if (mListener != null) {
						mListener.onListItemSelected(position, attachFileItem);
					}
				}
			});

		}
	}


	/**
	 * 기본적으로 사용될 뷰홀더,
	 * 고유 필드가 없는 경우 사용한다.
	 */
	private class ViewHolder extends RecyclerView.ViewHolder{


		public ViewHolder(View view) {
			super(view);
		}
	}


	/**
	 * Looks up the row container and the file-name label once per inflated cell, so binding does
	 * not have to search the view tree again.
	 */
	private class AttachFileListRowItemViewHolder extends ViewHolder{


		public LinearLayout attachmentListRowLL;
		public TextView attachmentFileNameTv;


		public AttachFileListRowItemViewHolder(View view)
		{
			super(view);

			attachmentListRowLL = view.findViewById(R.id.attachment_list_row_ll);
			attachmentFileNameTv = view.findViewById(R.id.attachment_list_file_name_tv);


		}
	}
}
