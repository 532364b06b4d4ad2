/*
 * Binds myStatistics items to rows, one row per item, with the same row-recycling pattern. When
 * convertView is missing, the row is inflated from the given layout and its code, txtTitle and
 * txtComments views are cached in a ListHolder tag. Each call then writes the title, comments and
 * code text, and paints the code view with the item's FColor as text color and BColor as
 * background.
 */
package com.dravonex.myshifts_pro.statistics;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dravonex.myshifts_pro.R;
import com.dravonex.myshifts_pro.models.myStatistics;

import java.util.ArrayList;

public class StatisticsAdapter extends ArrayAdapter<myStatistics> {
    private final Context context;
    private final int layoutResourceId;
    private ArrayList<myStatistics> data;

    /**
     * context must be an Activity, because getView casts it to reach its LayoutInflater.
     */
    public StatisticsAdapter(Context context, int resource, ArrayList<myStatistics> data) {
        super(context, resource, data);
        this.layoutResourceId = resource;
        this.context = context;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ListHolder holder;
        // Only a newly inflated row needs view lookups, since a recycled row already carries its
        // holder as its tag.
        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new ListHolder();
            holder.code = (TextView) row.findViewById(R.id.code);
            holder.txtTitle = (TextView) row.findViewById(R.id.txtTitle);
            holder.txtComments = (TextView) row.findViewById(R.id.txtComments);
            row.setTag(holder);
        } else {
            holder = (ListHolder) row.getTag();
        }

        // The title is shown unchanged, with no start-stop suffix or date line added.
        holder.txtTitle.setText(data.get(position).title);

        holder.id = data.get(position).id;
        holder.FColor = data.get(position).FColor;
        holder.BColor = data.get(position).BColor;

        holder.txtComments.setText(data.get(position).sxolia);
        holder.code.setText(data.get(position).code);
        // The colors are reapplied on each call so that a reused row does not show the colors of
        // the item it held before.
        holder.code.setTextColor(data.get(position).FColor);
        holder.code.setBackgroundColor(data.get(position).BColor);

        return row;

    }

    static class ListHolder {
        int id;
        int FColor;
        int BColor;
        int HmerId;
        TextView code;
        TextView txtComments;
        TextView txtHmer;
        TextView txtTitle;

    }


}
