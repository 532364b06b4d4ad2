/*
 * Binds a list of myAlarm records to list rows, reusing recycled row views through a holder kept
 * in each view's tag so child lookups happen once per inflated row. Each row shows the alarm's
 * code in its own colours, its title, its time and an enabled marker.
 */
package com.dravonex.myshifts_pro.alarms;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dravonex.myshifts_pro.R;
import com.dravonex.myshifts_pro.models.myAlarm;

import java.util.ArrayList;

public class AlarmAdapter extends ArrayAdapter<myAlarm> {

    private ArrayList<myAlarm> data;

    private final int layoutResourceId;
    private final Context context;

    /**
     * The context must be an Activity, because getView casts it to get a layout inflater; data
     * refers to the list handed to the superclass.
     */
    public AlarmAdapter(Context context, int resource, ArrayList<myAlarm> objects) {
        super(context, resource, objects);

        layoutResourceId = resource;
        this.context = context;
        data = objects;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        AlarmHolder holder = null;

        // A null convertView means no recycled row is available, so one is inflated and its holder
        // stored as the tag; a recycled row already carries its holder.
        if (convertView == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            convertView = inflater.inflate(layoutResourceId, parent, false);

            holder = new AlarmHolder();
            holder.txtCode = convertView.findViewById(R.id.code);
            holder.txtTitle = convertView.findViewById(R.id.text1);
            holder.txtDateTime = convertView.findViewById(R.id.txtDateTime);
            holder.txtEnabled = convertView.findViewById(R.id.txtEnabled);

            convertView.setTag(holder);
        }
        else {
            holder = (AlarmHolder) convertView.getTag();
        }

        holder.txtCode.setText(data.get(position).Code);
        holder.txtTitle.setText(data.get(position).title);
        holder.txtDateTime.setText(data.get(position).datetime);
        holder.id = data.get(position).id;
        holder.txtCode.setTextColor(data.get(position).FColor);
        holder.txtCode.setBackgroundColor(data.get(position).BColor);
        // Only enabled == 1 shows the marker; INVISIBLE rather than GONE keeps its space, so rows
        // line up either way.
        if (data.get(position).enabled == 1) {
            holder.txtEnabled.setVisibility(View.VISIBLE);
        }
        else {
            holder.txtEnabled.setVisibility(View.INVISIBLE);
        }


        return convertView;
    }

    static class AlarmHolder {
        TextView txtCode;
        TextView txtTitle;
        TextView txtDateTime;
        TextView txtEnabled;

        int id;
    }
}
