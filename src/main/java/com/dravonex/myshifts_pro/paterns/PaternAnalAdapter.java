/*
 * Renders each myCategory as one list row, showing its short code in the category's text and
 * background colors, its title, and a start–stop time range. Row views are recycled, and the three
 * TextViews are kept in a CategoryHolder stored as the row's tag. Each call then only rebinds text
 * and colors for the row's position.
 */
package com.dravonex.myshifts_pro.paterns;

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

public class PaternAnalAdapter extends ArrayAdapter<myCategory> {
	private final Context context;
	private final ArrayList<myCategory> data;
	/**
	 * Row layout resource, inflated once for each new row; it must contain shortCode, text1 and
	 * txtStartStopTime.
	 */
	private final int layoutResourceId;

	public PaternAnalAdapter(Context context, int layoutResourceId, ArrayList<myCategory> data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		CategoryHolder holder;
		// A null convertView means there is no recycled row, so one is inflated and its views are
		// looked up once; recycled rows get them back from the tag.
		if (row == null) {
			// The context is cast to Activity, so the adapter must be built with an Activity or
			// this throws ClassCastException.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
			holder = new CategoryHolder();
			holder.txtShortCode = (TextView) row.findViewById(R.id.shortCode);
			holder.txtTitle = (TextView) row.findViewById(R.id.text1);
			holder.txtStartStopTime = (TextView) row.findViewById(R.id.txtStartStopTime);

			row.setTag(holder);
		} else {
			holder = (CategoryHolder) row.getTag();
		}

		holder.txtShortCode.setText(data.get(position).Code);
		holder.txtTitle.setText(data.get(position).Title);
		// Whole-day shifts show no time range
		if (data.get(position).StartTime.equals("00:00") && data.get(position).StopTime.equals("23:59")) {
			holder.txtStartStopTime.setText("");
		} else {
			// StartTime must not be null. Any other pair joins with a dash, e.g. "08:00" and
			// "16:00" give "08:00 - 16:00"; only exactly "00:00" with "23:59" is blanked.
			holder.txtStartStopTime.setText(data.get(position).StartTime + " - " + data.get(position).StopTime);
		}
		holder.id = data.get(position).id;
		holder.txtShortCode.setTextColor(data.get(position).FColor);
		holder.txtShortCode.setBackgroundColor(data.get(position).BColor);

		return row;
	}

	static class CategoryHolder {
		int id;
		TextView txtShortCode, txtTitle, txtStartStopTime;
	}
}
