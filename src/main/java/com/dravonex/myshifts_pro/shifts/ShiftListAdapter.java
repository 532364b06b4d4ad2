/*
 * Binds a list of myList items to the rows of an AdapterView, one row per item. getView reuses a
 * recycled row when it is given one. Otherwise it inflates the row layout and caches the row's
 * four TextViews in a ListHolder, stored as the row's tag. Each call then fills in the title, a
 * weekday-plus-long-date line parsed from the item's hmer string, the comments text and the
 * colored code cell.
 */
package com.dravonex.myshifts_pro.shifts;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dravonex.myshifts_pro.R;
import com.dravonex.myshifts_pro.models.myList;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class ShiftListAdapter extends ArrayAdapter<myList> {
    private final Context context;
    private final int layoutResourceId;
    /**
     * This is the same list handed to the superclass, and getView reads items from it directly by
     * position.
     */
    private ArrayList<myList> data;

    /**
     * context must be an Activity, since getView casts it to get a LayoutInflater; resource is the
     * row layout, which must contain views with ids code, txtHmer, txtTitle and txtComments.
     */
    public ShiftListAdapter(Context context, int resource, ArrayList<myList> data) {
        super(context, resource, data);
        this.layoutResourceId = resource;
        this.context = context;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ListHolder holder;
        Calendar date;
        // A null convertView means there is no recycled row, so the layout is inflated and its
        // views are looked up once; a reused row skips findViewById through its holder tag.
        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            // attachToRoot is false so the parent's layout params apply without adding the row,
            // because the AdapterView adds the row itself.
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new ListHolder();
            holder.code = (TextView) row.findViewById(R.id.code);
            holder.txtHmer = (TextView) row.findViewById(R.id.txtHmer);
            holder.txtTitle = (TextView) row.findViewById(R.id.txtTitle);
            holder.txtComments = (TextView) row.findViewById(R.id.txtComments);
            row.setTag(holder);
        } else {
            holder = (ListHolder) row.getTag();
        }

        // startstop
        if (data.get(position).startstop.length() > 0) {
            holder.txtTitle.setText(data.get(position).title + " " + data.get(position).startstop);
        } else {
            holder.txtTitle.setText(data.get(position).title);
        }

        // color xrisima
        if (data.get(position).HmerId == Calendar.SUNDAY) {
            holder.txtHmer.setTextColor(data.get(position).Red);
        } else {
            holder.txtHmer.setTextColor(data.get(position).Blue);
        }

        holder.id = data.get(position).id;
        holder.FColor = data.get(position).FColor;
        holder.BColor = data.get(position).BColor;
        String str_h = data.get(position).hmer;
        // hmer is read as eight leading digits laid out as year, month, day; a shorter or
        // non-numeric string throws here.
        int year = Integer.parseInt(str_h.substring(0, 4));
        int month = Integer.parseInt(str_h.substring(4, 6));
        int day = Integer.parseInt(str_h.substring(6, 8));
        holder.txtComments.setText(data.get(position).sxolia);

        // This starts from the current moment, so only the date fields are replaced and the time
        // of day stays as it is.
        date = Calendar.getInstance();
        date.set(Calendar.DAY_OF_MONTH, day);
        // Calendar months start from 0
        date.set(Calendar.MONTH, month-1);
        date.set(Calendar.YEAR, year);
        DateFormat dformat = android.text.format.DateFormat.getLongDateFormat(context);
        // The weekday name uses the device's default locale and is put before the context's long
        // date format.
        String day_of_week = date.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());

        holder.txtHmer.setText(day_of_week + " " + dformat.format(date.getTime()));
        holder.code.setText(data.get(position).code);
        // Both colors are set on every call so that a recycled row never keeps the previous item's
        // colors.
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
