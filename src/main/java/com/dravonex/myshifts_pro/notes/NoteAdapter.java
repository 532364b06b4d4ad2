/*
 * Adapts the note list to list rows: each row shows a note's title, its date and time, and a
 * priority icon. Rows are recycled through a holder kept in each view's tag, so the layout lookups
 * run only when a new row view is inflated.
 */
package com.dravonex.myshifts_pro.notes;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravonex.myshifts_pro.R;
import com.dravonex.myshifts_pro.models.myNote;

import java.util.ArrayList;

public class NoteAdapter extends ArrayAdapter<myNote> {

    private final Context context;
    private final int layoutResourceId;
    /**
     * The same list handed to the superclass; getView reads each row from it by position.
     */
    private ArrayList<myNote> data = null;

    public NoteAdapter(Context context, int layoutResourceId, ArrayList<myNote> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        NoteHolder holder;

        if (view == null) {
            // The context is cast to Activity to reach its layout inflater, so the adapter must be
            // built with an Activity context.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            view = inflater.inflate(layoutResourceId, parent, false);
            holder = new NoteHolder();

            holder.imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
            holder.txtTitle = (TextView) view.findViewById(R.id.text1);
            holder.txtDateTime = (TextView) view.findViewById(R.id.txtDateTime);

            // Keeping the holder in the tag lets later calls with a recycled view skip these
            // findViewById lookups.
            view.setTag(holder);
        } else {
            holder = (NoteHolder) view.getTag();
        }

        holder.txtTitle.setText(data.get(position).title);
        holder.txtDateTime.setText(data.get(position).datetime);
        holder.id = data.get(position).id;

        // Priority maps to icons in reverse: 0 gives level5 and 4 gives level1, so the starting
        // value 2 used for new notes shows level3; values outside 0 to 4 also get level1.
        switch (data.get(position).priority) {
            case 0:
                holder.imgIcon.setImageResource(R.drawable.level5);
                break;

            case 1:
                holder.imgIcon.setImageResource(R.drawable.level4);
                break;

            case 2:
                holder.imgIcon.setImageResource(R.drawable.level3);
                break;

            case 3:
                holder.imgIcon.setImageResource(R.drawable.level2);
                break;

            case 4:
                holder.imgIcon.setImageResource(R.drawable.level1);
                break;

            default:
                holder.imgIcon.setImageResource(R.drawable.level1);
                break;
        }

        return view;
    }

    /**
     * Cached row views for one recycled view; id records which note the row currently shows.
     */
    static class NoteHolder {
        int id;
        String txtNote;
        ImageView imgIcon;
        TextView txtTitle;
        TextView txtDateTime;

    }
}
