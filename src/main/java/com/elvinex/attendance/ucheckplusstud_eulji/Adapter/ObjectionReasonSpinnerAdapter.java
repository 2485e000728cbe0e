/*
 * Supplies objection reason choices to an Android spinner from a list of
 * ObjectionReasonSpinnerItem, showing each item's objectionReasonString. The closed spinner and
 * its drop-down list build their rows the same way: a new single-line, black, 16sp TextView on
 * every call, with convertView not reused.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvinex.attendance.ucheckplusstud_eulji.VO_ObjectionCode.ObjectionReasonSpinnerItem;

import java.util.ArrayList;

public class ObjectionReasonSpinnerAdapter extends ArrayAdapter<ObjectionReasonSpinnerItem>
{
    private Context mContext;

    private ArrayList<ObjectionReasonSpinnerItem> mValues;

    public ObjectionReasonSpinnerAdapter(Context context, int textViewResourceId, ArrayList<ObjectionReasonSpinnerItem> values)
    {
        super(context, textViewResourceId, values);

        mContext = context;

        mValues = values;
    }

    @Override
    public int getCount()
    {
        // The count and the items come straight from mValues, indexed by spinner position.
        return mValues.size();
    }

    @Override
    public ObjectionReasonSpinnerItem getItem(int i)
    {
        return mValues.get(i);
    }

    @Override
    public long getItemId(int i)
    {
        // The position doubles as the id, so an id matches the same item only while the list order
        // stays unchanged.
        return i;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent)
    {
        TextView label = new TextView(mContext);

        ObjectionReasonSpinnerItem item = mValues.get(position);

        // Padding is 6dp on the left, 10dp at top and bottom and none on the right, each converted
        // to pixels for the current screen density; at density 2 that is 12, 20, 0 and 20 px.
        label.setPadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getContext().getResources().getDisplayMetrics()), (int)
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getContext().getResources().getDisplayMetrics()), 0, (int)
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getContext().getResources().getDisplayMetrics()));

        label.setTextColor(Color.BLACK);

        label.setSingleLine();

        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

        label.setText(item.objectionReasonString);

        return label;
    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent)
    {
        // Drop-down rows repeat the closed view's styling, so a choice looks the same in both
        // places.
        TextView label = new TextView(mContext);

        ObjectionReasonSpinnerItem item = mValues.get(position);

        label.setPadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getContext().getResources().getDisplayMetrics()),
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getContext().getResources().getDisplayMetrics()), 0,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getContext().getResources().getDisplayMetrics()));

        label.setTextColor(Color.BLACK);

        label.setSingleLine();

        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

        label.setText(item.objectionReasonString);

        return label;
    }
}
