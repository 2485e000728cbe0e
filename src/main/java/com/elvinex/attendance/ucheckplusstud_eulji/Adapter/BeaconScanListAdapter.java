/*
 * Lists scanned beacons in a RecyclerView, one row each. Each row shows the beacon name with all
 * but its last three characters masked, plus a signal-strength icon. As in the other adapters in
 * this package, each item's type field picks the layout: type 0 gets beacon_list_row_cell and any
 * other type gets an empty View. A row is filled only when it pairs a BeaconScanListItem with a
 * BeaconListRowItemViewHolder. A tap goes to the listener set through
 * setOnBeaconListEventListener.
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

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elvinex.attendance.ucheckplusstud_eulji.R;
import com.elvinex.attendance.ucheckplusstud_eulji.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud_eulji.Util.ULog;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_BeaconScan.BeaconScanItem;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_BeaconScan.BeaconScanListItem;

import java.util.ArrayList;

public class BeaconScanListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    /**
     * Must be non-null before getItemCount is called, since size() is called on it without a
     * check. The caller's list is used as is, not copied.
     */
    private ArrayList<BeaconScanItem> mItems = null;

    /**
     * Type value that items must carry to be drawn as a beacon row.
     */
    public final static int BEACON_SCAN_TYPE_BEACON_LIST_ROW = 0; // 0

    private class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    // 비콘 목록 row
    private class BeaconListRowItemViewHolder extends ViewHolder {

        public LinearLayout beaconListRowLL;
        public TextView localNameTv;
        public ImageView antennaIv;

        /**
         * Finds the row's child views once, so recycled holders skip the lookup on every bind.
         */
        public BeaconListRowItemViewHolder(View itemView) {
            super(itemView);
            beaconListRowLL = itemView.findViewById(R.id.beacon_list_row_ll);
            localNameTv = itemView.findViewById(R.id.beacon_list_row_local_name_tv);
            antennaIv = itemView.findViewById(R.id.beacon_list_row_antenna_iv);
        }
    }

    public BeaconScanListAdapter(ArrayList<BeaconScanItem> loadedBeaconList, Context context) {
        this.mItems = loadedBeaconList;
        this.mContext = context;
    }

    // 리스너
    private BeaconScanListAdapter.OnBeaconListEventListener mListener;

    // 인터페이스
    public interface OnBeaconListEventListener {
        void onListItemSelected(int position, int type, BeaconScanItem item);
    }

    // 리스너 set을 위한 메소드
    public void setOnBeaconListEventListener(BeaconScanListAdapter.OnBeaconListEventListener listener) {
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

        // Applied because the row is inflated without a parent, which discards the root's layout
        // attributes.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        switch (viewType) {
            case BEACON_SCAN_TYPE_BEACON_LIST_ROW:
                v = inflater.inflate(R.layout.beacon_list_row_cell, null);
                v.setLayoutParams(layoutParams);
                return new BeaconListRowItemViewHolder(v);

            default:
                v = new View(mContext);
                return new ViewHolder(v);
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (mItems != null) {
            // The item's type field alone decides the layout, so an item of any other type shows
            // as an empty View.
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

        // 비콘 목록의 row
        if (mItems.get(position).type == BEACON_SCAN_TYPE_BEACON_LIST_ROW) {
            // Guards the casts below: any other holder or item class leaves the row unbound.
            if (holder instanceof BeaconListRowItemViewHolder) {
                if (mItems.get(position) instanceof BeaconScanListItem) {
                    BeaconListRowItemViewHolder beaconRowItemViewHolder = (BeaconListRowItemViewHolder) holder;
                    BeaconScanListItem beaconRowItem = (BeaconScanListItem) mItems.get(position);

                    // 이름은 마지막 3글자만 보이고 나머지는 '*'로 가린다
                    if (!TextUtils.isEmpty(beaconRowItem.localName)) {
                        // For a name longer than 3 characters, each character before the last
                        // three becomes a star, so ABCDEFGH (8 characters) shows *****FGH.
                        if (beaconRowItem.localName.length() > 3) {
                            StringBuilder sb = new StringBuilder("");
                            for (int i = 0; i < beaconRowItem.localName.length() - 3; i++) {
                                sb.append("*");
                            }
                            sb.append(beaconRowItem.localName.substring(beaconRowItem.localName.length() - 3, beaconRowItem.localName.length()));
                            beaconRowItemViewHolder.localNameTv.setText(sb.toString());
                        } else {
                            // Names of 1 to 3 characters are shown whole.
                            beaconRowItemViewHolder.localNameTv.setText(beaconRowItem.localName);
                        }
                    } else {
                        // Cleared explicitly so a recycled holder does not keep the previous
                        // beacon's name.
                        beaconRowItemViewHolder.localNameTv.setText("");
                    }

                    // The name text is set first, because the signal suffix is appended to it. For
                    // example, rssi "-67" adds " (-67dBm)". Without a value, or if parsing or the
                    // icon lookup throws, the row shows no icon and no suffix.
                    beaconRowItemViewHolder.antennaIv.setImageDrawable(null);
                    if (!TextUtils.isEmpty(beaconRowItem.rssi)) {
                        try {
                            // CommonUtil.getAntennaImageRes picks the icon from the parsed
                            // integer. rssi must be a plain decimal such as -67, because
                            // Integer.parseInt rejects forms like -67.5.
                            beaconRowItemViewHolder.antennaIv.setImageResource(CommonUtil.getAntennaImageRes(Integer.parseInt(beaconRowItem.rssi)));
                            beaconRowItemViewHolder.localNameTv.append(" (" + beaconRowItem.rssi + "dBm)");
                        } catch (Exception e) {
                            // Only logs the failure; the row still gets its click listener below.
                            ULog.e("cannot parse rssi value");
                        }
                    }

                    // row 클릭시
                    beaconRowItemViewHolder.beaconListRowLL.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mListener != null) {
                                // Reports the position captured at bind time and re-reads that
                                // position's item and type from mItems, and only when a listener
                                // is set.
                                mListener.onListItemSelected(position, mItems.get(position).type, mItems.get(position));
                            }
                        }
                    });
                }
            }
        }
    }
}
