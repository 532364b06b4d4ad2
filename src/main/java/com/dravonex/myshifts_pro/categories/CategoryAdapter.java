/*
 * Binds a list of myCategory records to list rows, showing each category's code, title and time
 * range. A row's view is inflated only when the list has no recycled view to offer. Its three
 * TextViews are then cached in a CategoryHolder stored as the view's tag, so recycled rows skip
 * the lookups. On every bind, all row contents and colours are rewritten from the record at that
 * position. The time text is blank for a 00:00–23:59 category, and bit 2 of Flags switches to a
 * form that includes the break.
 */
package com.dravonex.myshifts_pro.categories;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dravonex.myshifts_pro.R;
import com.dravonex.myshifts_pro.models.myCategory;

import java.util.ArrayList;

public class CategoryAdapter extends ArrayAdapter<myCategory> {

    private final Context context;
    /**
     * getView reads rows from this reference rather than from the adapter's getItem, so the
     * displayed rows follow whatever this list object holds.
     */
    private final ArrayList<myCategory> data;
    private final int layoutResourceId;

    public CategoryAdapter(Context context, int layoutResourceId, ArrayList<myCategory> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        CategoryHolder holder;

        if (row == null) {
            // The context is cast to Activity to get its inflater, so constructing the adapter
            // with a non-Activity context raises ClassCastException when the first row is
            // inflated.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new CategoryHolder();
            holder.txtShortCode = (TextView) row.findViewById(R.id.shortCode);
            holder.txtTitle = (TextView) row.findViewById(R.id.text1);
            holder.txtStartStopTime = (TextView) row.findViewById(R.id.txtStartStopTime);

            // Storing the holder as the tag is what lets the else branch below recover the cached
            // TextViews from a recycled row.
            row.setTag(holder);
        } else {
            holder = (CategoryHolder) row.getTag();
        }

        holder.txtShortCode.setText(data.get(position).Code);
        holder.txtTitle.setText(data.get(position).Title);
        // A 00:00 start with a 23:59 stop counts as an all-day category and shows no range. The
        // text is cleared explicitly because a recycled row may still show an earlier item's
        // range.
        if (data.get(position).StartTime.equals("00:00") && data.get(position).StopTime.equals("23:59")) {
            holder.txtStartStopTime.setText("");
        } else {
            holder.txtStartStopTime.setText(data.get(position).StartTime + " - " + data.get(position).StopTime);
            // Bit value 2 marks a shift with a break: start 06:00, break 10:00 to 11:00 and stop
            // 15:00 give "(06:00-10:00) - (11:00-15:00)".
            if ((data.get(position).Flags & 2) == 2) {
                holder.txtStartStopTime.setText("(" + data.get(position).StartTime + "-" + data.get(position).BStartTime + ") - (" + data.get(position).BStopTime + "-" + data.get(position).StopTime + ")");
            } else {
                holder.txtStartStopTime.setText(data.get(position).StartTime + " - " + data.get(position).StopTime);
            }
        }

        holder.id = data.get(position).id;
        // Both colours are set on every bind so a recycled row never keeps the previous item's
        // colours.
        holder.txtShortCode.setTextColor(data.get(position).FColor);
        holder.txtShortCode.setBackgroundColor(data.get(position).BColor);

        return row;
    }

    /**
     * Per-row cache of the looked-up views plus the id of the category last bound to that row.
     */
    static class CategoryHolder {
        int id;
        TextView txtShortCode;
        TextView txtTitle;
        TextView txtStartStopTime;
    }
}
