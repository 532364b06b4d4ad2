/*
 * Shows a list of myPatern items, putting each title into the text1 view of the given row layout.
 * Rows are reused through convertView with a PaternHolder stored in the view's tag, so
 * findViewById runs only when a row is first inflated.
 */
package com.dravonex.myshifts_pro.paterns;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.dravonex.myshifts_pro.R;
import com.dravonex.myshifts_pro.models.myPatern;

import java.util.ArrayList;

public class PaternAdapter extends ArrayAdapter<myPatern> {

	private final int layoutResourceId;
	private final Context context;
	private final ArrayList<myPatern> data;
	public int Action = 0;


    /**
     * context must be an Activity, since getView casts it to get the layout inflater; data is the
     * list ArrayAdapter is also given.
     */
    public PaternAdapter(Context context, int layoutResourceId, ArrayList<myPatern> data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
	}

	@NonNull
	@Override
	public View getView(int position, View convertView, @NonNull ViewGroup parent) {
		PaternHolder patternHolder;

		if (convertView == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			convertView = inflater.inflate(layoutResourceId, parent, false);
			patternHolder = new PaternHolder();
			patternHolder.txtTitle = convertView.findViewById(R.id.text1);
			
			convertView.setTag(patternHolder);
		} else {
			patternHolder = (PaternHolder) convertView.getTag();
		}

		myPatern patern = data.get(position);

		// The holder also keeps the item's id, so code holding a row view can read it back from
		// the tag.
		patternHolder.txtTitle.setText(patern.Title);
		patternHolder.id = patern.id;

        return convertView;
		
	}

	/**
	 * Cached row views; getView fills only txtTitle and id.
	 */
	static class PaternHolder {
		TextView txtTitle;
		TextView txtShifts;
		ImageView imageDelete;
		ImageView imageEdit;
		int id;
	}
}
